/*
 * Adapts a BotEngine to the BaseChatHandler contract. Most engine calls and the listener, tracker,
 * state and configuration-strategy properties pass straight through to the engine. Engine
 * callbacks reach an internal BotChatListener that is installed during construction. It marks the
 * chat started, hands configuration to the feedback handler and the listener, and turns each
 * response into either an error event or a "message" event after updating the statement trace.
 * Outgoing statements cancel pending feedback, are recorded in the trace and converted by
 * StatementFactory, and their post status is reported as a "statement_status" event.
 */
package com.daldario.cloud.ui.bot

import android.util.Log
import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.EventParams
import com.daldario.cloud.core.model.EventTracker
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.Event
import com.daldario.cloud.core.utils.EventListener
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.network.OnDataResponse
import com.daldario.cloud.core.utils.softRef
import com.daldario.cloud.integration.bot.BotAccount
import com.daldario.cloud.integration.bot.BotChatListener
import com.daldario.cloud.integration.bot.BotChatSettings
import com.daldario.cloud.integration.bot.BotEngine
import com.daldario.cloud.integration.bot.models.ArticleRequest
import com.daldario.cloud.integration.bot.models.InputMethod
import com.daldario.cloud.integration.bot.models.OnStatementResponse
import com.daldario.cloud.integration.bot.models.StatementFactory
import com.daldario.cloud.integration.bot.models.StatementRequest
import com.daldario.cloud.integration.bot.models.StatementResponse
import com.daldario.cloud.integration.bot.models.isBlankId
import com.daldario.cloud.integration.bot.utils.BotEventParams
import com.daldario.cloud.integration.bot.utils.BotQueryEventParams
import com.daldario.cloud.integration.bot.utils.EntitiesProvider
import com.daldario.cloud.integration.core.AccountEvent
import com.daldario.cloud.integration.core.AccountInfo
import com.daldario.cloud.integration.core.ChatState
import com.daldario.cloud.integration.core.ErrorEvent
import com.daldario.cloud.integration.core.MessageEvent
import com.daldario.cloud.integration.core.StatusEvent
import com.daldario.cloud.integration.core.configuration.ChatSettings
import com.daldario.cloud.integration.core.configuration.ConfigurationLoadStrategy
import com.daldario.cloud.ui.structure.ConfigurationEvent
import com.daldario.cloud.ui.structure.configuration.ConfigurationRepository
import com.daldario.cloud.ui.structure.handlers.BaseChatHandler
import com.daldario.cloud.ui.utils.TrackingDispatcher

/**
 * BotChatHandler is responsible for managing the chat handler in bot system.
 * It extends [BaseChatHandler] and implements BotEngine interface.
 *
 * @property engine The bot engine responsible for communicating with the bot server.
 */

class BotChatHandler(override val engine: BotEngine) : BaseChatHandler(), BotEngine {

    /**
     * Fixed scope, stamped onto every request built in post and onto each response in onResponse
     * before it is dispatched.
     */
    override val scope: StatementScope get() = StatementScope.NanoBotScope
    /**
     * Records posted statements, article ids and responses; onResponse restarts it whenever a new
     * non-blank statement arrives.
     */
    private var statementTrace = StatementTrace()
    /**
     * Inner class, so it reads this handler's configurationRepository and account at call time
     * rather than at construction.
     */
    override var trackingDispatcher: TrackingDispatcher = BotTrackingDispatcher()
    /**
     * Must be assigned before FAQs or any tracking method reads chatSettings, or an
     * UninitializedPropertyAccessException is thrown.
     */
    override lateinit var configurationRepository: ConfigurationRepository<BotChatSettings>

    override fun isActive(): Boolean {
        // Active only when both the base handler and the engine report active.
        return super<BaseChatHandler>.isActive() && engine.isActive()
    }

    override fun startChat(accountInfo: AccountInfo) {
        // Account info that is not a BotAccount is wrapped in a new one; chatStarted stays false
        // until the engine calls onSessionCreated.
        engine.prepare(accountInfo as? BotAccount ?: BotAccount(accountInfo))
    }

    override fun endChat(forceClose: Boolean) {
        // Only resets local state and emits the "Ended" state event; the engine itself is ended
        // through end(), not here.
        chatStarted = false
        passStateEvent("Ended")
    }

    /**
     * Cleans up resources when the BotChatHandler is no longer needed.
     * Calls the destruct method of the superclass, the feedback handler and the underlying engine.
     */
    override fun destruct() {
        // Base cleanup runs first, then feedback and finally the engine.
        super<BaseChatHandler>.destruct()
        Log.d(TAG, ":destruct")
        feedbackHandler.destruct()
        engine.destruct()
    }

    override fun onPause() {
        super.onPause()
        // Cancels whatever the feedback handler has pending so it does not act while paused.
        feedbackHandler.cancel()
    }

    override fun handleEvent(name: String, event: Event) {
        // "message" events skip base handling and go straight to the listener; all other names
        // fall through to the base handler.
        when (name) {
            "message" -> listener?.handleEvent("message", event)
            else -> super.handleEvent(name, event)
        }
    }

    /**
     * Function to handle the preliminary actions before executing a post function.
     *
     * @param postFun A function to be executed after preliminary actions are completed.
     */
    private fun onPost(postFun: () -> Unit) {
        // Cancelling first means a feedback request already in flight is dropped before the new
        // post starts.
        feedbackHandler.cancel()
        postFun.invoke()
    }

    /**
     * Posts a statement request through the engine.
     *
     * @param request The StatementRequest object containing the details of the request.
     * @param callback The callback to handle the response (optional).
     * @param T The type of the response.
     */
    override fun <T> postRequest(request: StatementRequest, callback: OnDataResponse<T>?) {
        // OnStatementResponse callbacks go to postStatement and its status code is discarded;
        // other callbacks, including null, go to engine.postRequest.
        when {
            callback is OnStatementResponse -> {
                engine.postStatement(request, callback)
            }
            else -> {
                engine.postRequest(request, callback)
            }
        }
    }

    /**
     * Posts a chat statement message to the bot engine.
     *
     * @param message The chat statement message to be posted.
     */
    override fun post(message: ChatStatement) {
        // Posting a new statement drops any pending feedback, and an article id is traced before
        // the message itself is added.
        feedbackHandler.cancel()
        (message as? ArticleRequest)?.let { statementTrace.traceArticleId(it.articleId) }
        statementTrace.addTrace(message)
        val statementRequest = StatementFactory.create(message).apply { this.scope = this@BotChatHandler.scope }
        // The engine's integer status is reported to the listener together with the message sId
        // and the built request.
        val status = engine.postStatement(statementRequest)
        listener?.handleEvent(
            "statement_status",
            StatusEvent(message.sId, status, statementRequest)
        )
    }

    /**
     * Sets the specified EventListener as the listener for this BotChatHandler.
     *
     * @param listener The EventListener to be set as the listener for this BotChatHandler.
     */
    override fun setListener(listener: EventListener?) {
        this.listener(listener)
    }

    /**
     * Registers feedback for a specific article ID.
     *
     * @param articleId The ID of the article to register feedback for.
     * @param feedbackType The type of feedback to be registered.
     */
    fun registerFeedback(articleId: String, feedbackType: String) {
        feedbackHandler.registerFeedback(articleId, feedbackType)
    }

    /**
     * Retrieves the registered feedback of an article.
     *
     * @param articleId The ID of the article.
     * @return The registered feedback of the article.
     */
    fun getRegisteredFeedback(articleId: String): String? {
        return feedbackHandler.getRegisteredFeedback(articleId)
    }

    /**
     * The FAQs response taken from the current bot chat settings.
     */
    val FAQs: StatementResponse?
        get() = configurationRepository.chatSettings.getFAQs()

    /**
     * Declared here, so it is initialised after the fields above and before the init blocks below;
     * the methods above only use it after construction.
     */
    private val feedbackHandler = FeedbackHandler().apply {
        // Does nothing when the engine is inactive; otherwise onPost cancels pending feedback and
        // then asks the engine for timed feedback.
        requestFeedbackResponse = { onResponse ->
            when {
                engine.isActive() -> engine
                else -> null
            }?.let {
                onPost {
                    it.requestTimedFeedback(onResponse)
                }
            }
        }
        // The feedback handler reports back to this handler.
        listener = this@BotChatHandler
    }

    init {
        softRef()
    }

    private var internalListener: BotChatListener = object : BotChatListener {
        override fun onSessionCreated(sessionId: String?) {
            // Sets chatStarted, emits "Created" and then "Started" in that order, and then
            // announces the engine's account.
            chatStarted = true
            passStateEvent("Created")
            passStateEvent("Started")
            passEvent(AccountEvent(engine.account))
        }

        override fun onConfiguration(settings: ChatSettings) {
            (settings as? BotChatSettings)?.let {
                // Settings that are not BotChatSettings are ignored. Feedback config is updated
                // before the listener hears of the new configuration, which is sent with a no-op
                // configurationDispatcher.
                feedbackHandler.feedbackConfig = it.feedback
                listener?.handleEvent("configurations", ConfigurationEvent(it, scope = scope, configurationDispatcher = { _, _ -> }))
            }
        }

        override fun onResponse(response: StatementResponse) {
            // Empty or errored responses raise only an error event: no trace, no feedback and no
            // message. When no error is set, a new NRError carrying the request is used.
            if (response.isEmpty() || response.error != null) {
                val error = response.error ?: NRError("statement_error", "empty_response_error", data = response.statementRequest)
                listener?.handleEvent("error", ErrorEvent(error))
                return
            }
            // Blank article ids are not traced.
            val articleId = response.articleId.takeUnless { it.isBlankId() }
            articleId?.let {
                statementTrace.traceArticleId(it)
            }
            response.statement?.let { statement ->
                if (statement.isNotBlank() && statement != statementTrace.startingStatement) {
                    statementTrace.startTrace()
                    response.statementRequest?.let {
                        statementTrace.addTrace(it)
                    }
                }
            }
            // Always appended, after any restart above.
            statementTrace.addTrace(response)
            feedbackHandler.onResponse(response)
            listener?.let {
                // Scope is stamped only when a listener exists to receive the message.
                response.scope = scope
                it.handleEvent("message", MessageEvent(response))
            }
        }
        override fun onError(error: NRError) {
            // Engine errors use passEvent, unlike response errors, which onResponse sends to the
            // listener directly.
            passEvent(ErrorEvent(error))
        }
    }

    companion object {
        const val TAG = "BotChatHandler"
    }

    init {
        // Must stay below internalListener's declaration: placed earlier, it would assign the
        // not-yet-initialised field.
        engine.chatListener = internalListener
    }

    /**
     * BotTrackingDispatcher is responsible for tracking bot-related events.
     */

    private inner class BotTrackingDispatcher : TrackingDispatcher {
        override fun trackEvent(eventParams: EventParams) {
            // The tracker comes from the engine; when it is null, the event is dropped.
            eventTracker?.trackEvent(eventParams)
        }
        override fun trackFirstQuery(from: String) {
            // The language is set only when it is non-null, and the context count only when the
            // account has contexts.
            BotEventParams(
                "KEY - First Query to Bot Sent"
            ).withKBLanguage(
                configurationRepository.chatSettings.kbLanguageCode
            ).apply {
                account.contexts?.let { contexts ->
                    contextsNumber = contexts.size.toString()
                }

                this.from = from
            }.let { trackEvent(it) }
        }

        override fun trackResponse(statement: StatementResponse, inputSource: InputMethod) {
            BotQueryEventParams().withKBLanguage(
                configurationRepository.chatSettings.kbLanguageCode
            ).apply {
                // "true" only for Voice input.
                answerReadUp = (inputSource == InputMethod.Voice).toString()
                // "0" when the request or its text is missing.
                questionLength = statement.statementRequest?.text?.length?.toString() ?: "0"
                answerLength = statement.text.length.toString()
                // Stays "0" unless there are inline options; it then becomes the persistent option
                // count, for example "3", or null if that list is null.
                answerCount = "0"
                if (statement.optionsHandler.hasInlineOptions()) {
                    answerCount = statement.optionsHandler.persistentOptions?.size?.toString()
                }
                from = inputSource.trackingForm

                // "carousel" maps to an empty string; any other type is "list" with inline options
                // and "simple" without.
                answerType = when (statement.responseType) {
                    "carousel" -> ""
                    else -> {
                        when (statement.optionsHandler.hasInlineOptions()) {
                            true -> "list"
                            else -> "simple"
                        }
                    }
                }
            }.let {
                trackEvent(it)
            }
        }

        override fun trackChannel(to: String, chatProvider: String?) {
            BotEventParams(
                "KEY - Channeled"
            ).withKBLanguage(
                configurationRepository.chatSettings.kbLanguageCode
            ).apply {
                // Left unset when no provider is given.
                chatProvider?.let {
                    this.chatProvider = it
                }
                this.to = to
            }.let {
                trackEvent(it)
            }
        }

        /**
         * Generic so that apply after it still sees the concrete subtype, such as
         * BotQueryEventParams.
         */
        private fun <T : BotEventParams> T.withKBLanguage(language: String?): T {
            language?.let {
                kbLanguage = it
            }
            return this
        }
    }

    /**
     * Reads and writes go to the engine; assigning this replaces internalListener, which the init
     * block installed on the engine.
     */
    override var chatListener: BotChatListener? by engine::chatListener
    override val eventTracker: EventTracker? by engine::eventTracker
    override val chatState: ChatState by engine::chatState
    override var configurationLoadStrategy: ConfigurationLoadStrategy by engine::configurationLoadStrategy

    /**
     * A bot chat is never a live chat.
     */
    override fun isLiveChat(): Boolean {
        return false
    }

    /**
     * This and the following overrides forward straight to the engine, skipping the trace, the
     * feedback cancel and the status event that post applies.
     */
    override fun create() {
        engine.create()
    }

    override fun end(forceClose: Boolean) {
        engine.end(forceClose)
    }

    override val account: BotAccount
        get() = engine.account

    override suspend fun loadConfiguration(account: BotAccount): Result<ChatSettings> {
        return engine.loadConfiguration(account)
    }

    override fun requestTimedFeedback(completion: OnStatementResponse) {
        engine.requestTimedFeedback(completion)
    }

    override fun postMessage(message: String): String {
        return engine.postMessage(message)
    }

    override fun requestWelcomeArticle(
        welcomeMessageId: String?,
        callback: OnStatementResponse
    ) {
        engine.requestWelcomeArticle(welcomeMessageId, callback)
    }

    override fun postMessage(message: ChatStatement) {
        engine.postMessage(message)
    }

    override fun postStatement(
        statement: StatementRequest,
        callback: OnStatementResponse?
    ): Int {
        return engine.postStatement(statement, callback)
    }

    override fun report(reportType: String, apiName: String?, articleId: String?, statement: String?) {
        engine.report(reportType, apiName, articleId, statement)
    }

    override fun setEntitiesProvider(provider: EntitiesProvider?) {
        engine.setEntitiesProvider(provider)
    }

    override fun prepare(accountInfo: BotAccount) {
        engine.prepare(accountInfo)
    }

    override fun start() {
        engine.start()
    }

    override fun reconnect() {
        engine.reconnect()
    }
}
