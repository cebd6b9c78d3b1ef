/*
 * Connects a MessengerEngine to the shared live chat handler. Construction makes this handler the
 * engine's chat listener. startChat asks the engine to prepare the account, and onConfiguration
 * applies the settings, enables input and only then starts the engine. Each engine callback
 * (state, arrival, status, history) stamps this handler's scope on its statements before injecting
 * them into the chat list. Outgoing messages are shown first and reach the engine only when
 * injection gives a result.
 */
package com.daldario.cloud.ui.messenger

import android.content.Context
import android.graphics.Color

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.Notification
import com.daldario.cloud.integration.bold.visitorapi.EndedReason
import com.daldario.cloud.integration.core.AccountInfo
import com.daldario.cloud.integration.core.OutgoingStatement
import com.daldario.cloud.integration.core.StateEvent
import com.daldario.cloud.integration.core.configuration.ChatSettings
import com.daldario.cloud.integration.core.history.ChatDataProducer
import com.daldario.cloud.integration.messenger.MessengerAccount
import com.daldario.cloud.integration.messenger.MessengerEngine
import com.daldario.cloud.integration.messenger.MessengerSettings
import com.daldario.cloud.integration.messenger.MessengerUIConfig
import com.daldario.cloud.ui.structure.configuration.ChatUIProvider
import com.daldario.cloud.ui.structure.configuration.ConfigurationRepository
import com.daldario.cloud.ui.structure.configuration.StyleConfig
import com.daldario.cloud.ui.structure.elements.IncomingChatElement
import com.daldario.cloud.ui.structure.handlers.LiveChatUIHandler
import com.daldario.cloud.ui.views.autocomplete.ChatInputData

/**
 * Turns MessengerEngine callbacks into chat UI state: the deployment's settings (outgoing bubble
 * colours, the texts of its language) are applied once loaded, then the conversation starts.
 * Messenger statements have no scope of their own; they get this handler's.
 */
class MessengerChatUIHandler(
    context: Context,
    messengerEngine: MessengerEngine,
    private val chatDataProducer: ChatDataProducer,
) : LiveChatUIHandler(context) {

    /**
     * Registering here means engine callbacks reach this handler from construction on, before
     * startChat is called.
     */
    override val engine: MessengerEngine = messengerEngine.also { it.chatListener = this }
    override val configurationRepository: ConfigurationRepository<MessengerSettings> = initConfigurationRepository(context)
    /**
     * A getter that yields AsyncScope on every read; every statement this handler posts, receives
     * or loads gets this scope.
     */
    override val scope: StatementScope get() = StatementScope.AsyncScope
    override fun isActive() = engine.isActive()
    override fun getChatDataProducer() = chatDataProducer

    /**
     * The cast is unchecked, so whatever T a caller asks for, it receives a MessengerSettings.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ChatSettings> initChatSettings() = MessengerSettings() as T

    /** Loads the deployment's settings; onConfiguration goes on from there. */
    override fun startChat(accountInfo: AccountInfo) {
        // Base setup runs before the engine is touched.
        super.startChat(accountInfo)
        // The account must be a MessengerAccount; any other AccountInfo throws ClassCastException
        // here.
        engine.prepare(accountInfo as MessengerAccount)
    }

    override fun onConfiguration(settings: ChatSettings) {
        // The block finishes setup in order: the configuration change is wrapped up, input is
        // enabled with a fresh ChatInputData (whose hint and send action enableChatInput fills),
        // and the engine starts last.
        processConfiguration(settings) {
            wrapupConfigurationChange()
            enableChatInput(true, ChatInputData())
            engine.start()
        }
    }

    /**
     * The settings always replace the stored ones, and the look is replaced only when one is
     * given. When the UI settings carry outgoing colours, the outgoing provider's host config is
     * replaced. Per UIProvider, that config runs after the SDK's base config, so these colours win
     * over it.
     */
    override fun updateConfigurations(chatSettings: ChatSettings, uiProvider: ChatUIProvider?) {
        configurationRepository.chatSettings = chatSettings as MessengerSettings
        // A null provider keeps the current look.
        uiProvider?.let { configurationRepository.uiConfiguration = it }
        (chatSettings.uiSettings as? MessengerUIConfig)?.outgoingUI?.let { outgoing ->
            configurationRepository.uiConfiguration.chatElementsUIProvider.outgoingUIProvider.setConfigure { adapter ->
                outgoing.messageColor?.let { color ->
                    adapter.uiBackground = adapter.uiBackground?.mutate()?.apply { setTint(Color.parseColor(color)) }
                }
                // Above, mutate() gives this adapter's background its own drawable state, so
                // setTint doesn't tint others sharing it. Here only the text colour is set, and
                // size and font stay null so the view keeps its own. Colours are parsed by
                // Color.parseColor, which throws IllegalArgumentException on a malformed string
                // such as "blue1".
                outgoing.messageFontColor?.let { adapter.setTextStyle(StyleConfig(textColor = Color.parseColor(it))) }
                // Handing back the adapter lets configure pass it on to customize.
                adapter
            }
        }
    }

    override fun enableChatInput(enable: Boolean, cmpData: ChatInputData?) {
        // Disabling, or enabling without data, passes straight through to the base.
        if (enable && cmpData != null) {
            // The idle hint comes from the branding key "inputMessagePlaceholder".
            cmpData.inputHints.idleHint = getBranding("inputMessagePlaceholder", null)
            // The typed text becomes an OutgoingStatement in this handler's scope and goes through
            // post, so it is shown before it is sent.
            cmpData.onSend = { post(OutgoingStatement(it.toString(), scope, inputSource.name)) }
        }
        super.enableChatInput(enable, cmpData)
    }

    override fun chatStarted(isNewSession: Boolean) {
        // Only a new session gets the greeting, and only when the branding has that text.
        if (isNewSession) getBranding("conversationStartedMessage", null)?.let { injectSystemMessage(it) }
    }

    override fun stateChanged(prevState: String, state: String, data: Any?) {
        // On "Ended", the host is notified with "on_chat_end". The ended message is shown when
        // getEndedMessage gives one, and data of any type other than EndedReason counts as null.
        // The chat UI is then cleared.
        if (state == "Ended") {
            chatDelegate?.notify(Notification("on_chat_end"))
            getEndedMessage(data as? EndedReason).first?.let { injectSystemMessage(it) }
            clearChatUI()
        }
        // Every state, "Ended" included, still goes on to handleState.
        handleState(StateEvent(state, scope, data))
    }

    override fun post(message: ChatStatement) {
        // The scope is set before injection, so the element carries it.
        message.scope = scope
        // The engine gets the message only when injectElement gives a non-null result.
        injectElement(message)?.run { engine.postMessage(message) }
    }

    override fun messageStatusChanged(message: ChatStatement, status: Int) {
        updateStatus(message, status)
    }

    override fun messageArrived(chatStatement: ChatStatement) {
        chatStatement.scope = scope
        // Incoming statements are wrapped as IncomingChatElement.
        injectElement(IncomingChatElement(statement = chatStatement))
    }

    /** The conversation's earlier messages go above those shown. */
    override fun onHistoryMessages(chatStatements: List<ChatStatement>, hasMore: Boolean) {
        chatStatements.forEach { it.scope = scope }
        // Inserting at index 0 puts the loaded batch above what is already shown.
        injectElements(chatStatements, injectWith = { chatRepository.addAll(0, it) })
    }

    override fun endChat(forceClose: Boolean) {
        engine.end(forceClose)
    }

    override fun destruct() {
        // The base handler is torn down before the engine.
        super.destruct()
        engine.destruct()
    }
}
