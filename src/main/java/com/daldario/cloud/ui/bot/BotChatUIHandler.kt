/*
 * Drives the bot chat screen on top of a BotChatHandler engine. The init block shares the
 * configuration repository with the engine and makes this handler its listener, so answers,
 * statuses and states come back through handleEvent and handleState. A "Started" state runs
 * onChatStarted, which builds the feedback controller, the input bar and TTS, then asks for the
 * welcome article and shows the FAQs after it. Typed text and plain chosen options both go through
 * post, which hands them to a pending feedback dialogue or else to the engine. The feedback
 * controller, firstQuery and the inherited paused flag are the state these steps share.
 */
package com.daldario.cloud.ui.bot

import android.content.Context
import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.Event
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.runMain
import com.daldario.cloud.integration.bot.BotChatSettings
import com.daldario.cloud.integration.bot.BotEngine
import com.daldario.cloud.integration.bot.models.ChatChannel
import com.daldario.cloud.integration.bot.models.NRChannel
import com.daldario.cloud.integration.bot.models.OnStatementResponse
import com.daldario.cloud.integration.bot.models.QuickOption
import com.daldario.cloud.integration.bot.models.StatementFactory
import com.daldario.cloud.integration.bot.models.StatementOption
import com.daldario.cloud.integration.bot.models.StatementResponse
import com.daldario.cloud.integration.core.AccountInfo
import com.daldario.cloud.integration.core.ErrorEvent
import com.daldario.cloud.integration.core.IncomingElementEvent
import com.daldario.cloud.integration.core.MessageEvent
import com.daldario.cloud.integration.core.OutgoingStatement
import com.daldario.cloud.integration.core.StateEvent
import com.daldario.cloud.integration.core.StatusEvent
import com.daldario.cloud.integration.core.UserEvent
import com.daldario.cloud.integration.core.configuration.ChatSettings
import com.daldario.cloud.integration.core.configuration.VoiceSupport
import com.daldario.cloud.ui.structure.UserInputEvent
import com.daldario.cloud.ui.structure.configuration.ChatUIProvider
import com.daldario.cloud.ui.structure.configuration.ConfigurationRepository
import com.daldario.cloud.ui.structure.elements.ChatElement
import com.daldario.cloud.ui.structure.elements.ChatElementFactory
import com.daldario.cloud.ui.structure.elements.QuickOptionsElement
import com.daldario.cloud.ui.structure.handlers.BaseChatUIHandler
import com.daldario.cloud.ui.structure.handlers.FeedbackElementHandler
import com.daldario.cloud.ui.structure.providers.AutocompleteBot
import com.daldario.cloud.ui.structure.providers.AutocompleteProvider
import com.daldario.cloud.ui.views.autocomplete.ChatInputData

/**
 * The bot chat's screen, on top of [BotChatHandler]: once the conversation has started, the input
 * bar, the welcome article and the FAQs; each answer with its options and, where enabled, its
 * instant feedback ([InstantFeedbackController]); options, channels and feedback chosen on screen.
 */
class BotChatUIHandler(context: Context, botEngine: BotEngine) : BaseChatUIHandler(context), FeedbackElementHandler {

    /**
     * Property initializers run in order before the init block, so both engine and
     * configurationRepository exist by the time init links them.
     */
    override val engine = BotChatHandler(botEngine)
    override val scope: StatementScope get() = StatementScope.NanoBotScope
    override val configurationRepository: ConfigurationRepository<BotChatSettings> = initConfigurationRepository(context)
    /**
     * Read through the repository on each access, so settings replaced by updateConfigurations
     * take effect on the next read.
     */
    private val settings: BotChatSettings get() = configurationRepository.chatSettings
    /**
     * Null until the chat has started, so answers or posts before that skip the feedback dialogue
     * entirely.
     */
    private var feedback: InstantFeedbackController? = null
    /**
     * Lets trackFirstQuery fire once: it is cleared after the first message that reaches the
     * engine.
     */
    private var firstQuery = true

    init {
        // The engine must see the same repository, so configuration updates made here reach it
        // too.
        engine.configurationRepository = configurationRepository
        engine.setListener(this)
    }

    /**
     * Returns a BotChatSettings whatever T is asked for; the cast is unchecked, so T must be
     * BotChatSettings or one of its supertypes.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ChatSettings> initChatSettings(): T = BotChatSettings() as T

    override fun isLiveChat() = false

    /**
     * The chat counts as active only while the engine is active and this handler is not paused.
     */
    override fun isActive() = engine.isActive() && !paused

    override fun startChat(accountInfo: AccountInfo) {
        // The base handler starts first; only then is the engine started with the same account.
        super.startChat(accountInfo)
        engine.startChat(accountInfo)
    }

    override fun endChat(forceClose: Boolean) = engine.endChat(forceClose)

    /**
     * The cast requires BotChatSettings; a null uiProvider keeps the current UI configuration.
     */
    override fun updateConfigurations(chatSettings: ChatSettings, uiProvider: ChatUIProvider?) {
        configurationRepository.chatSettings = chatSettings as BotChatSettings
        uiProvider?.let { configurationRepository.uiConfiguration = it }
    }

    /**
     * A MessageEvent is shown only when its message is a StatementResponse. A StatusEvent marks
     * its statement with -3 only when the status is below 0; other statuses are dropped. All other
     * events go to the base handler.
     */
    override fun handleEvent(name: String, event: Event) {
        when (event) {
            is MessageEvent -> (event.message as? StatementResponse)?.let { showAnswer(it) }
            is StatusEvent -> if (event.status < 0) updateStatus(event.statement, -3)
            else -> super.handleEvent(name, event)
        }
    }

    override fun handleState(event: StateEvent?) {
        // The chat setup runs before the base handler sees the "Started" state; other states go
        // straight to it.
        if (event?.state == "Started") onChatStarted()
        super.handleState(event)
    }

    /** The conversation is there: the input bar, the feedback dialogue, the welcome article, then the FAQs. */
    private fun onChatStarted() {
        // The controller's requests and its per-article feedback records all go through the
        // engine, and feedback elements come back to this handler.
        feedback = InstantFeedbackController(settings.feedback.feedbackConfig, engine.account).also {
            it.postRequest = { request, callback -> engine.postRequest(request, callback) }
            it.registerFeedback = engine::registerFeedback
            it.getRegisteredFeedback = engine::getRegisteredFeedback
            it.elementHandler = this
        }
        enableChatInput(true, ChatInputData().apply {
            // isEnabled may return null; comparing with true treats that as off.
            autocompleteEnabled = isEnabled("Autocomplete") == true
            if (autocompleteEnabled) autocomplete = AutocompleteProvider(AutocompleteBot(engine.account))
            inputHints.idleHint = settings.initialText
            voiceSettings = configureVoiceSettings(VoiceSupport.VoiceToVoice)
            // Sent text is wrapped with this chat's scope and the input source, then routed
            // through post below like any other message.
            onSend = { post(OutgoingStatement(it.toString(), scope, inputSource.name)) }
        })
        enableTTS()
        // On a response, a non-empty article is shown, and the FAQs follow whether or not the
        // article was empty. On an error, only an ErrorEvent is passed on and no FAQs are shown.
        engine.requestWelcomeArticle(settings.welcomeArticleId, object : OnStatementResponse {
            override fun onResponse(response: StatementResponse) {
                if (!response.isEmpty()) showAnswer(response)
                engine.FAQs?.let { showAnswer(it) }
            }

            override fun onError(error: NRError) = passEvent(ErrorEvent(error))
        })
    }

    /** An answer: its bubble (or carousel), its feedback element, then its quick options. */
    private fun showAnswer(response: StatementResponse) {
        // The scope is set before the element is built, so the injected element carries the bot
        // scope.
        response.scope = scope
        // The request this answers is marked 1; handleEvent marks failed statuses -3.
        response.statementRequest?.let { updateStatus(it, 1) }
        injectElement(ChatElementFactory.create(response))
        // Feedback needs both the feature flag and a started chat, since feedback is null before
        // that.
        if (isEnabled("InstantFeedback") == true) feedback?.handleMessage(response)
        // An empty options list adds no element.
        response.quickOptions.takeIf { it.isNotEmpty() }?.let { injectElement(QuickOptionsElement(it, response)) }
        engine.trackingDispatcher.trackResponse(response, inputSource)
    }

    /** A text typed while the feedback dialogue waits for one is the feedback's; any other goes to the bot. */
    override fun post(message: ChatStatement) {
        message.scope = scope
        // When injectElement returns null, the message goes nowhere: neither to the feedback
        // dialogue nor to the engine.
        injectElement(message)?.run {
            val dialogue = feedback
            // A pending dialogue takes the text as its answer, and return@run skips tracking and
            // the engine.
            if (dialogue?.isPending() == true) return@run dialogue.submit(message)
            // Any dialogue that is not waiting for text is stopped before a new query goes out.
            dialogue?.stop()
            // For example, with two posts in a row, only the first is tracked as the first query.
            if (firstQuery) engine.trackingDispatcher.trackFirstQuery(inputSource.trackingForm)
            firstQuery = false
            engine.post(message)
        }
    }

    /**
     * A feedback step, a channel or an option chosen on screen; what the chat doesn't handle
     * itself (links, phone numbers, articles, a channel's target) goes on to the host.
     */
    override fun handleUserAction(event: UserEvent) {
        // The base handler sees the action first, whatever branch follows.
        super.handleUserAction(event)
        val option = event.data as? QuickOption
        val step = (option as? StatementOption)?.data as? FeedbackEvent
        val channel = option?.nRchannel
        // Order decides: a feedback step wins over a channel, and a channel wins over a plain
        // option. A UserInputEvent carrying no option goes nowhere. Any other event goes on to the
        // host.
        when {
            step != null -> feedback?.handleFeedbackAction(option.statement, step)
            channel != null -> onChannel(channel, event)
            // A plain option is turned into a statement and goes through post, so a pending
            // feedback dialogue can take it too.
            option != null -> post(StatementFactory.create(option))
            event !is UserInputEvent -> passEvent(event)
        }
    }

    private fun onChannel(channel: NRChannel, event: UserEvent) {
        // The answer the channel belongs to, when the event came from an incoming element;
        // otherwise the report gets nulls for it.
        val answer = (event as? IncomingElementEvent)?.hostStatement as? StatementResponse
        // The text reported is the original request's, falling back to the answer's own statement.
        engine.report("channel", channel.getChannelTypeName(), answer?.articleId, answer?.statementRequest?.text ?: answer?.statement)
        // A chat provider is reported only for a ChatChannel.
        engine.trackingDispatcher.trackChannel(channel.getChannelTypeName(), (channel as? ChatChannel)?.chatProvider)
        passEvent(event)
    }

    override fun removeElements(predicate: (ChatElement) -> Boolean) {
        // While paused, nothing is removed; otherwise the removal runs on the main thread within
        // uiScope.
        if (!paused) runMain(this, uiScope) { chatRepository.remove(predicate) }
    }

    override fun onPause() {
        super.onPause()
        engine.onPause()
    }

    override fun onResume() {
        super.onResume()
        engine.onResume()
    }

    override fun destruct() {
        super.destruct()
        // The feedback controller is cleared before the engine is torn down.
        feedback?.clear()
        engine.destruct()
    }
}
