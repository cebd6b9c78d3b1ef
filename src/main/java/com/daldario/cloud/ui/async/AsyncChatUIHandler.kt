/*
 * Connects an asynchronous chat engine to the live-chat UI. The handler registers itself as the
 * engine's listener and forwards start, end and send calls to the engine. It turns the engine's
 * callbacks into input locking, injected messages and passed events. A chat first reaches Created,
 * where input is disabled while waiting for acceptance, and then Started or Reconnected. Both of
 * those go through a missed-message fetch, and postMissedFetch holds the step that runs once
 * onMissedFetched reports status 0. Session details are copied into the account by
 * AsyncAccount.update, and an AccountEvent is passed only when a field changed.
 */
package com.daldario.cloud.ui.async

import android.content.Context
import android.util.Log

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.Notification
import com.daldario.cloud.core.utils.SystemUtil
import com.daldario.cloud.core.utils.getAs
import com.daldario.cloud.core.utils.runMain
import com.daldario.cloud.core.utils.takeIfChanged
import com.daldario.cloud.integration.async.AsyncAccount
import com.daldario.cloud.integration.async.AsyncEngine
import com.daldario.cloud.integration.async.lastReceivedMessageId
import com.daldario.cloud.integration.async.senderId
import com.daldario.cloud.integration.async.userInfo
import com.daldario.cloud.integration.async.core.AsyncDetails
import com.daldario.cloud.integration.async.core.AsyncListener
import com.daldario.cloud.integration.async.core.Content
import com.daldario.cloud.integration.bold.visitorapi.EndedReason
import com.daldario.cloud.integration.core.AccountEvent
import com.daldario.cloud.integration.core.AccountInfo
import com.daldario.cloud.integration.core.ErrorEvent
import com.daldario.cloud.integration.core.OutgoingStatement
import com.daldario.cloud.integration.core.StateEvent
import com.daldario.cloud.integration.core.UnavailableEvent
import com.daldario.cloud.integration.core.UnavailableReason
import com.daldario.cloud.integration.core.annotations.ErrorCodes
import com.daldario.cloud.integration.core.parseErrorCode
import com.daldario.cloud.integration.core.configuration.ChatSettings
import com.daldario.cloud.integration.core.configuration.VoiceSupport
import com.daldario.cloud.integration.core.history.ChatDataRequest
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.structure.AccountListenerEvent
import com.daldario.cloud.ui.structure.configuration.ChatUIProvider
import com.daldario.cloud.ui.structure.configuration.ConfigurationRepository
import com.daldario.cloud.ui.structure.elements.IncomingChatElement
import com.daldario.cloud.ui.structure.handlers.LiveChatUIHandler
import com.daldario.cloud.ui.structure.handlers.getUnavailableMessage
import com.daldario.cloud.ui.views.autocomplete.ChatInputData

class AsyncChatUIHandler(context: Context, override val engine: AsyncEngine) : LiveChatUIHandler(context), AsyncListener {

    companion object {
        const val AutoReconnectionSupport = true
        private const val TAG = "AsyncChatUIHandler"
    }

    /**
     * Holds the same engine instance. The also block sets its chatListener to this handler during
     * construction, so callbacks are routed here from the start.
     */
    internal var asyncSession: AsyncEngine = engine.also { it.chatListener = this }
    override val configurationRepository: ConfigurationRepository<ChatSettings> = initConfigurationRepository(context)

    /**
     * A getter, so every use reads engine.account anew instead of keeping the account captured at
     * construction.
     */
    private val account get() = engine.account
    override fun isActive() = engine.isActive()
    override val scope: StatementScope get() = StatementScope.AsyncScope

    // invoked once the missed messages were fetched successfully
    private var postMissedFetch: (() -> Unit)? = { onChatStarted() }

    /**
     * The engine's current account is used when the given info is not an AsyncAccount. The account
     * is prepared before start is called.
     */
    override fun startChat(accountInfo: AccountInfo) {
        super.startChat(accountInfo)
        val info = (accountInfo as? AsyncAccount) ?: account
        engine.prepare(info)
        engine.start()
    }

    /**
     * A non-forced end shows the waiting state, which chatEnded clears later. A forced end skips
     * that wait.
     */
    override fun endChat(forceClose: Boolean) {
        if (!forceClose) waiting(true)
        engine.end(forceClose)
    }

    /**
     * Waiting for acceptance is restored only when the stored state is exactly "Created". A stored
     * "Started" or no stored state leaves the UI as it is.
     */
    override fun onResume() {
        super.onResume()

        // restore Created state where we wait for Chat started
        stateStorage.get<String>("StateEvent")?.takeIf { it == "Created" }?.let { waitAcceptance() }
    }

    /**
     * Input stays visible but disabled. The "Created" state is stored so that onResume can restore
     * the wait after a pause.
     */
    override fun chatCreated() {
        // block controls
        enableChatInput(true, ChatInputData().apply {
            inputEnabled = false
        })

        passStateEvent("Created", scope)

        // initialize wait for chat acceptance
        waitAcceptance()
    }

    /**
     * Shared final step for Started and Reconnected. Input is re-enabled only when a stored state
     * exists and is not "Started", for example "Created". A missing stored state leaves the input
     * unchanged.
     */
    private fun onChatReady(stateEvent: String) {
        Log.d(TAG, "onChatReady: $stateEvent")
        // unlock controls unless already started
        stateStorage.get<String>("StateEvent")?.takeIf { it != "Started" }?.let {
            enableChatInput(true, ChatInputData().apply {
                inputEnabled = true
            })
        }

        // clear UI wait for chat acceptance
        updateChatAcceptanceUI()

        // update state
        passStateEvent(stateEvent)
        // Runs after the state event, so engine session details reach the account once the chat is
        // ready.
        passAsyncChatSessionUpdate()
    }

    /**
     * The step after the fetch is set to onChatReady("Reconnected"), so no start system message is
     * injected. This fetch does not lock the UI.
     */
    override fun chatReconnected() {
        Log.d(TAG, "chatReconnected:")
        postMissedFetch = {
            onChatReady("Reconnected")
        }
        // this will trigger messages collection for Reconnect to pass Reconnected state
        fetchMissed(false)
        requestChatData(ChatDataRequest.RequestReason.ReconnectionRequest)
    }

    /**
     * The chat log callback sends its text through the engine with a freshly generated timestamp.
     * The step after the fetch then carries isNewSession, and the fetch locks the UI.
     */
    override fun chatStarted(isNewSession: Boolean) {
        Log.v(TAG, "chatStarted: activating fetch missed messages")
        requestChatLog {
            engine.send(timestamp = SystemUtil.generateTimestamp(), message = it)
        }

        // Post missed fetch in order to process if it is a new session or reconnection
        postMissedFetch = {
            onChatStarted(isNewSession)
        }
        fetchMissed()
    }

    /**
     * The default of true matters. The initial postMissedFetch calls this without an argument, so
     * a fetch that completes before chatStarted or chatReconnected replaces it is treated as a new
     * session.
     */
    private fun onChatStarted(isNewSession: Boolean = true) {
        Log.v(TAG, "onChatStarted: ")

        // update state
        onChatReady("Started")

        // Send "start" system message only for a new session
        if (isNewSession) {
            // The branding key takes precedence, and the string resource is used as a fallback.
            injectSystemMessage(getBranding("api#prechat#start", context?.getString(R.string.async_chat_start)) ?: "")
        }
    }

    /**
     * Does nothing without a chatDelegate. Otherwise the accepted notification and the chatbar
     * refresh run on the main thread through the delegate.
     */
    private fun updateChatAcceptanceUI() {
        // remove UI wait
        chatDelegate?.let {
            it.runMain { delegate ->
                delegate.notify(Notification("on_chat_accepted"))
                onChatbarDataChanged?.invoke(produceChatbarData())
            }
        }
    }

    /**
     * Unchecked cast to T. The enableChatLogRequest value set here is the one onConfiguration
     * later carries over.
     */
    override fun <T : ChatSettings> initChatSettings() = ChatSettings().apply {
        enableChatLogRequest = true
    } as T

    /**
     * A null uiProvider keeps the existing UI configuration, and only the settings are replaced.
     */
    override fun updateConfigurations(chatSettings: ChatSettings, uiProvider: ChatUIProvider?) {
        configurationRepository.chatSettings = chatSettings
        uiProvider?.let { configurationRepository.uiConfiguration = it }
    }

    /**
     * The fetched chat config's brandings are applied, enabled and with the chat log request as
     * initChatSettings set it, then passed to the listener.
     */
    override fun onConfiguration(settings: ChatSettings) {
        updateConfigurations(settings.apply {
            enabled = true
            // The apply block runs before updateConfigurations assigns the new settings, so this
            // reads the value that is still in place.
            enableChatLogRequest = configurationRepository.chatSettings.enableChatLogRequest
        }, null)
        passConfigurationEvent()
    }

    /**
     * Any lock taken here is released in onMissedFetched whatever status the fetch reports.
     */
    private fun fetchMissed(lockUI: Boolean = true) {
        if (lockUI) {
            // block UI until messages fetched
            waiting(true)
        }
        engine.fetchMissed()
    }

    /**
     * While paused the whole block is skipped, so this call neither clears the UI nor handles the
     * Ended state. The end notification is sent before the UI is cleared, and the Ended state is
     * handled last.
     */
    override fun chatEnded(endedReason: EndedReason) {
        // process only when not paused
        this.takeIf { !paused }?.runMain {
            // clear UI wait state
            waiting(false)

            // inform manager that the chat has ended
            chatDelegate?.notify(Notification("on_chat_end"))

            // handle session invalidation to inform user
            handleEndedReason(endedReason)

            // clear all UI related to chat
            clearChatUI()

            handleState(StateEvent("Ended"))
        }
    }

    private fun handleEndedReason(endedReason: EndedReason) {
        with(getEndedMessage(endedReason)) {
            // A null message, or a set second flag, goes to error as INPUT_OUTPUT_ERROR, which shows
            // the disconnection message and passes an ErrorEvent instead of a plain system message.
            first?.takeIf { second != true }?.let { injectSystemMessage(it) }
                ?: error(ErrorCodes.INPUT_OUTPUT_ERROR, first)
        }
    }

    /**
     * Only enabling with input data gets the async settings. Disabling, or enabling without data,
     * goes straight to the superclass. Sent text is wrapped as an OutgoingStatement tagged with
     * this scope and the input source name, and it passes through post.
     */
    override fun enableChatInput(enable: Boolean, cmpData: ChatInputData?) {
        // assign behavior
        if (enable && cmpData != null) {
            // configure speech recognition
            cmpData.voiceSettings = configureVoiceSettings(VoiceSupport.SpeechRecognition)

            // disable upload
            cmpData.uploadEnabled = false

            // disable autocomplete
            cmpData.autocompleteEnabled = false

            // disable typing monitoring
            cmpData.typingMonitoringEnabled = false

            // set ChatInput handling
            cmpData.onSend = {
                post(OutgoingStatement(it.toString(), scope, inputSource.name))
            }
        }
        super.enableChatInput(enable, cmpData)
    }

    /**
     * The scope is overwritten before injection. The engine sends only when injectElement returns
     * non-null, so a statement that is not injected is never sent.
     */
    override fun post(message: ChatStatement) {
        message.scope = scope
        injectElement(message)?.run {
            engine.send(message.sId, message.timestamp, message.text)
        }
    }

    override fun messageArrived(chatStatement: ChatStatement) {
        Log.d(TAG, "messageArrived{ [${chatStatement.sId}]${chatStatement.text}: ${chatStatement.timestamp} }")
        // Incoming statements are shown as incoming elements. Nothing is sent back to the engine.
        injectElement(IncomingChatElement(statement = chatStatement))
    }

    /**
     * Stores the id on the account info, then reports the key "lastReceivedMessageId" and its
     * value to the account listener.
     */
    override fun lastReceivedIdUpdate(id: String) {
        Log.d(TAG, "lastReceivedIdUpdate: got last agent message update: $id")
        // save the last received ID
        account.info.lastReceivedMessageId = id
        passEvent(AccountListenerEvent {
            it?.onConfigUpdate(account, "lastReceivedMessageId", id)
        })
    }

    /**
     * An AccountEvent is passed only when update reports that a sender, user info or last-received
     * id changed.
     */
    private fun passAsyncChatSessionUpdate() {
        Log.d(TAG, "passAsyncChatSessionUpdate: ${engine.asyncDetails}")
        if (account.update(engine.asyncDetails)) {
            passEvent(AccountEvent(account))
        }
    }

    /**
     * Runs on uiScope. The waiting state is cleared for every status, but only status 0 runs
     * postMissedFetch. Status 1 and all other values end there, and after destruct the null step
     * is skipped.
     */
    override fun onMissedFetched(status: Int) {
        Log.d(TAG, "onMissedFetched: fetch status = $status")
        this.runMain(uiScope) {
            // clear UI wait state
            waiting(false)

            when (status) {
                0 -> postMissedFetch?.invoke()
                1 -> return@runMain
                else -> return@runMain
            }
        }
    }

    override fun messageStatusChanged(message: ChatStatement, status: Int) {
        updateStatus(message, status)
    }

    override fun error(code: Int, message: String?, data: Any?) {
        when (code) {
            // chat disconnected
            ErrorCodes.INPUT_OUTPUT_ERROR -> {
                // The disconnection branding or string is shown, then an ErrorEvent with the
                // parsed code is passed. handleEndedReason also routes here.
                injectSystemMessage(getBranding("api#chat#disconnected",
                    context?.getString(R.string.chat_disconnection_error)) ?: "")

                passEvent(ErrorEvent(code.parseErrorCode(), message))
            }
            // connection error
            ErrorCodes.TEMPORARY_DISCONNECTION_ERROR -> passEvent(ErrorEvent(NRError("Connection_exception", code.parseErrorCode())))
            // message error
            ErrorCodes.MESSAGE_ERROR -> data.getAs<Content>().run {
               // Only Content with a non-null messageId is updated, with status -3 and the text
               // defaulting to empty. Other data only logs a warning.
               this?.takeIf { it.messageId != null }?.let { updateStatus(id = it.messageId!!, content = it.text ?: "", timestamp = it.timestamp, status = -3) } ?:
                    Log.w(TAG,"!!! Got MESSAGE_ERROR, but data is not Content")
            }
            // service unavailable
            ErrorCodes.SERVICE_UNAVAILABLE_ERROR -> {
                // The reason is data itself when it is a String, otherwise its toString. Null data
                // yields a null reason, which becomes NoConnection.
                this.runMain { handleUnavailableChat(data as? String ?: data?.toString(), message) }
            }
            else -> {
                // Unlisted codes are parsed with "live_chat_error" as the default and passed along
                // with the original data.
                passEvent(ErrorEvent(code.parseErrorCode("live_chat_error"), message, data))
            }
        }
    }

    /**
     * Example: null data and a null message give the reason "NoConnection". The displayed text
     * then comes from getString with that reason, and it is resolved through getUnavailableMessage
     * using branding lookups.
     */
    private fun handleUnavailableChat(reason: String?, message: String? = null) {
        val unavailableReason = reason ?: UnavailableReason.NoConnection.name
        clearChatUI()
        chatDelegate?.notify(Notification("on_chat_end"))
        injectSystemMessage(getBranding("api#generic#network_failed", context?.getString(R.string.async_chat_unavailable)) ?: "")
        passEvent(UnavailableEvent(false, unavailableReason, scope, getUnavailableMessage(unavailableReason,
                message
                    ?: getString("R.string.chat_start_error", unavailableReason)) { getBranding(it) }))
    }

    /**
     * Clearing postMissedFetch means a fetch result arriving after destruct runs no step.
     */
    override fun destruct() {
        super.destruct()
        Log.d(TAG, ":destruct")
        engine.destruct()
        postMissedFetch = null
    }
}

/**
 * Each of the three fields is overwritten only when takeIfChanged yields a non-null value. The
 * result is true if at least one field was written, which tells passAsyncChatSessionUpdate whether
 * to pass an AccountEvent.
 */
internal fun AsyncAccount.update(asyncDetails: AsyncDetails) : Boolean {
    val accInfo = info
    var updated = false
    takeIfChanged(accInfo.senderId) { asyncDetails.senderId }?.let {
        accInfo.senderId = it
        updated = true
    }

    takeIfChanged(accInfo.userInfo) { asyncDetails.userInfo }?.let {
        accInfo.userInfo = it
        updated = true
    }

    takeIfChanged(accInfo.lastReceivedMessageId) { asyncDetails.lastReceivedId }?.let {
        accInfo.lastReceivedMessageId = it
        updated = true
    }

    return updated
}
