/*
 * Runs one live chat against the Bold service and turns its session callbacks into listener calls
 * and chat state changes. A caller first runs prepare, which checks the API key and loads
 * configuration on an IO coroutine, then create, which builds and starts a ClearBoldChatSession
 * wired to InternalSessionListener. Session events come back through that inner listener, which
 * moves chatState forward and passes messages, operator changes, errors and form results on to
 * chatListener. Both the context and the listener are held weakly, so the caller must keep them
 * alive. Companion helpers query availability and departments without any session.
 */
package com.daldario.cloud.integration.bold

import android.content.Context
import android.util.Log

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.model.SystemStatement
import com.daldario.cloud.core.utils.ErrorException
import com.daldario.cloud.core.utils.Event
import com.daldario.cloud.core.utils.IOScope
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.log
import com.daldario.cloud.core.utils.weakRef
import com.daldario.cloud.integration.bold.core.BoldChatSessionListener
import com.daldario.cloud.integration.bold.core.BoldChatSettings
import com.daldario.cloud.integration.bold.core.ClearBoldChatSession
import com.daldario.cloud.integration.bold.core.LanguageChangeRequest
import com.daldario.cloud.integration.bold.core.LanguageChangeResult
import com.daldario.cloud.integration.bold.core.PostChatData
import com.daldario.cloud.integration.bold.core.PreChatData
import com.daldario.cloud.integration.bold.core.UnavailabilityData
import com.daldario.cloud.integration.bold.core.UserTranscriptRequest
import com.daldario.cloud.integration.bold.visitorapi.Account
import com.daldario.cloud.integration.bold.visitorapi.Chat
import com.daldario.cloud.integration.bold.visitorapi.ChatAvailabilityListener
import com.daldario.cloud.integration.bold.visitorapi.DepartmentsResponse
import com.daldario.cloud.integration.bold.visitorapi.EndedReason
import com.daldario.cloud.integration.bold.visitorapi.Form
import com.daldario.cloud.integration.bold.visitorapi.PersonType
import com.daldario.cloud.integration.bold.visitorapi.PostChat
import com.daldario.cloud.integration.bold.visitorapi.PreChat
import com.daldario.cloud.integration.bold.visitorapi.UnavailableForm
import com.daldario.cloud.integration.core.ChatState
import com.daldario.cloud.integration.core.FormResults
import com.daldario.cloud.integration.core.IncomingStatement
import com.daldario.cloud.integration.core.LiveSession
import com.daldario.cloud.integration.core.OutgoingStatement
import com.daldario.cloud.integration.core.SessionInfo
import com.daldario.cloud.integration.core.StateData
import com.daldario.cloud.integration.core.StateEvent
import com.daldario.cloud.integration.core.UnavailableReason
import com.daldario.cloud.integration.core.UserEvent
import com.daldario.cloud.integration.core.annotations.ErrorCodes
import com.daldario.cloud.integration.core.configuration.ConfigurationLoadStrategy
import com.daldario.cloud.integration.utils.Chatter

import java.lang.ref.WeakReference
import java.util.Date

import kotlinx.coroutines.launch

/**
 * BoldChat class is a chat engine for server Bold.
 */
class BoldChat(context: Context, override var configurationLoadStrategy: ConfigurationLoadStrategy = BoldLoadStrategy()): BoldEngine {
    /**
     * Weak so the engine does not keep an Activity alive; the context getter returns null once it
     * is collected, and that null is what builder.build and the PreChatData or PostChatData
     * constructors then receive.
     */
    private var wContext: WeakReference<Context> = context.weakRef()
    private var wListener: WeakReference<BoldChatListener>? = null
    private var boldSession: ClearBoldChatSession? = null
    /**
     * Set only by prepare, so visitorInfo, create and the session listener callbacks that read
     * visitorInfo throw UninitializedPropertyAccessException if prepare has not run first.
     */
    override lateinit var account: BoldAccount
        private set

    /**
     * nextState drives the increments, and every transition is reported to the current
     * chatListener as previous state, new state and attached data, so listeners see each step in
     * order.
     */
    override var chatState: ChatState = ChatState(incNextState = ::nextState, logger = { Log.d(TAG, it) }) {
            previousState: String, newState: String, data: Any? ->
        chatListener?.stateChanged(previousState, newState, data)
    }

    val context: Context?
        get() = wContext.get()

    override var chatListener: BoldChatListener?
        get() { return wListener?.get() }
        set(value) {
            // Only a weak reference is kept, so a listener with no other strong reference stops
            // getting callbacks once it is collected.
            wListener = if (value != null) value.weakRef() else null
        }

    val visitorInfo: SessionInfo
        get() { return account.info }

    /**
     * A blank apiKey fails at once with no coroutine. Otherwise the state first advances, then
     * configuration loads asynchronously, so prepare returns before the outcome is known.
     */
    override fun prepare(accountInfo: BoldAccount) {
        account = accountInfo
        if (!account.apiKey.isBlank()) {
            // Through nextState, any state other than Preparing, Prepared or Created becomes
            // Preparing. For example, a fresh state that is none of those becomes Preparing here.
            chatState++
            IOScope().launch {
                // On success the second increment takes Preparing to Prepared before
                // onConfiguration fires. On failure the NRError inside an ErrorException is kept,
                // or a configuration_error is built from the message, and its data picks the
                // UnavailableReason, falling back to ServiceUnavailable.
                configurationLoadStrategy.load(account).fold(
                    onSuccess = {
                        Log.i(TAG, ">>> Configuration loaded")
                        chatState++
                        chatListener?.onConfiguration(it)
                    },
                    onFailure = {
                        val error = (it as? ErrorException)?.error ?: NRError("configuration_error", it.message)
                        chatListener?.onError(error)
                        chatState.set(StateData(
                            "Unavailable",
                            UnavailabilityData(error.data as? UnavailableReason ?: UnavailableReason.ServiceUnavailable)
                        ))
                    }
                )
            }
        } else {
            Log.e(TAG, "Failed to prepare chat. Invalid apiKey.")
            chatListener?.onError(
                NRError(
                    "configuration_error",
                    "missing_params_error",
                    "Failed to prepare chat. Invalid apiKey."
                )
            )
            // Unlike a load failure, a missing key always reports UnavailableReason.Error.
            chatState.set(StateData("Unavailable", UnavailabilityData(UnavailableReason.Error)))
        }
    }

    override fun create() {
        Log.d(TAG, "BoldChat: building chat session")
        // The keys are non-null literals, which the key!! in the loop below relies on; each value
        // is whatever visitorInfo has configured and may be null.
        val additionalParams: Map<String?, String?> = mapOf(
            Pair("IncludeBrandingValues", visitorInfo.getConfiguration("IncludeBrandingValues")),
            Pair("IncludeChatWindowSettings", visitorInfo.getConfiguration("IncludeChatWindowSettings")),
            Pair("IncludeLayeredBrandingValues", visitorInfo.getConfiguration("IncludeLayeredBrandingValues")),
            Pair("Secured", visitorInfo.getConfiguration("Secured"))
        )
        // If building or starting throws a RuntimeException, boldSession ends up null, listeners
        // get chat_start_error and the state moves to Unavailable.
        try {
            val builder: ClearBoldChatSession.Builder = ClearBoldChatSession.Builder(account.apiKey)
            builder.sessionListener = InternalSessionListener()
            // Skip-prechat and visitor id come from the per-visitor data that LiveSession stores
            // in visitorInfo, so a visitor id saved by visitorInfoUpdated is reused here.
            builder.skipPreChat = LiveSession.getSkipPrechat(visitorInfo)
            builder.visitorId = LiveSession.getVisitorId(visitorInfo)
            builder.extraData = visitorInfo.extraData
            val params = builder.sessionParams
            // only parameters that have a configured value are passed to the session
            val safeMap = mutableMapOf<String, String>()
            for (entry: Map.Entry<String?, String?>? in additionalParams.entries) {
                entry?.let {
                    if (it.value != null) {
                        safeMap[it.key!!] = it.value!!
                    }
                }
            }
            params.putAll(safeMap)
            val session: ClearBoldChatSession = builder.build(context)
            // Follows Prepared with Creating; the session callbacks then set Created and advance
            // to Started.
            chatState++
            Log.d(TAG, "create: creating chat session")
            session.start()
            // Stored only after start returns without throwing.
            boldSession = session
        } catch (e: RuntimeException) {
            boldSession = null
            e.printStackTrace()
            chatListener?.onError(NRError("chat_start_error", "conversation_creation_error", e.message))
            chatState.set(StateData("Unavailable", UnavailabilityData(UnavailableReason.Error)))
        }
    }

    override fun start() {
        Log.d(TAG, "start: starting chat session")
        // Restarts the existing session. When create has not succeeded, an illegal_state_error
        // with code 404 is sent instead.
        boldSession?.start() ?: run { chatListener?.error(404, "illegal_state_error", "Chat session was not created!") }
    }

    /**
     * With an active chat the session ends it and the Ending state should arrive through
     * chatSessionEnded. With no active chat, Ending is set here directly with reason Visitor, so
     * listeners still see that transition.
     */
    override fun end(forceClose: Boolean) {
        Log.d(TAG, "BoldChat: user ending chat, ${boldSession?.isChatActive?:"not active"}")
        if (boldSession?.isChatActive == true)
            boldSession?.endChat(EndedReason.Visitor)
        else
            chatState.set(StateData("Ending", PostChatData(EndedReason.Visitor)))
    }

    override fun postMessage(message: String): String {
        Log.d(TAG, "BoldChat: postMessage $message")
        // Whatever sendMessage returns, as a string; "0" when there is no session.
        return (boldSession?.sendMessage(message) ?: 0).toString()
    }

    override fun isActive(): Boolean {
        return (boldSession?.isChatActive ?: false)
    }

    /**
     * Clearing the listener reference makes chatListener null, so any event arriving after this is
     * logged but not passed on.
     */
    override fun destruct() {
        Log.d(TAG, ":destruct")
        boldSession?.destruct()
        boldSession = null
        wListener?.clear()
    }

    override fun submitForm(form: Form) {
        boldSession?.submitForm(form)
    }

    override fun handleEvent(name: String, event: Event) {
        when (event) {
            is UserEvent -> {
                if (event.action == UserEvent.ActionTyping) {
                    // Any data that is not a Boolean is sent as not typing.
                    boldSession?.updateUserTypingIndication(event.data as? Boolean ?: false)
                }
            }
            is StateEvent -> {
                // Replaces the weak context so later session builds and form data use the newly
                // attached window.
                if (event.state == "Chat_Window_Attached_Context") {
                    (event.data as? Context)?.let { wContext = it.weakRef() }
                }
            }
        }
    }

    /**
     * Returns null when there is no session or the session has no chat yet. A null serverSet
     * becomes an empty string; the other ids are plain toString values.
     */
    override fun accountDetails(): AccountDetails? {
        boldSession?.chatSession?.let { chat ->
            val details = AccountDetails()
            details.clientId = chat.clientID.toString()
            details.chatId = chat.chatID.toString()
            details.accountId = chat.account.accessKey.accountId.toString()
            details.serverSet = chat.account.accessKey.serverSet ?: ""
            details.visitorId = chat.visitorID.toString()
            return details
        }
        return null
    }

    override fun changeLanguage(request: LanguageChangeRequest, callback: ((LanguageChangeResult) -> Unit)?) {
        boldSession?.changeLanguage(request.language, request.formData, callback)
    }

    override fun userTranscriptRequest(context: Context?, callback: (UserTranscriptRequest) -> Unit) {
        boldSession?.userTranscriptRequest(context, callback)
    }

    /**
     * Inner class, so its callbacks update the outer chatState and read the outer chatListener,
     * visitorInfo and context.
     */
    private inner class InternalSessionListener: BoldChatSessionListener {
        override fun chatSessionStarted() {
            Log.d(TAG, "$TAG:event: chatSessionStarted")
            // Advances Created to Started.
            chatState++
        }

        override fun chatSessionCreated(preChat: PreChat?, chat: Chat?) {
            Log.d(TAG, "$TAG:event: chatSessionCreated")
            // Pre-chat data is attached only when the server supplies a pre-chat form; otherwise
            // the Created state carries null.
            chatState.set(StateData("Created", if (preChat != null) PreChatData(preChat, context) else null))
        }

        override fun visitorInfoUpdated(chatId: Long, visitorId: Long?) {
            // The chat id is always stored, but the visitor id only when one is supplied, so a
            // null keeps the earlier id.
            LiveSession.setChatId(visitorInfo, chatId)
            visitorId?.let { LiveSession.setVisitorId(visitorInfo, it) }
            chatListener?.visitorInfoUpdated()
        }

        override fun chatAccepted(timestamp: Long, operator: Chatter) {
            Log.d(TAG, "${TAG}: chat just got accepted by operator: ${operator.name}")
            chatState.set(StateData("Accepted", operator))
        }

        override fun chatSessionEnded(endedReason: EndedReason, postChat: PostChat?, chat: Chat?) {
            Log.d(TAG, "$TAG:event: chatSessionEnded")
            chatState.set(StateData("Ending", PostChatData(endedReason, postChat, context)))
        }

        override fun chatSessionUnavailable(unavailableReason: UnavailableReason?, unavailableForm: UnavailableForm?, chat: Chat?) {
            Log.d(TAG, "$TAG:event: chatSessionUnavailable")
            chatState.set(StateData("Unavailable", UnavailabilityData(unavailableReason, unavailableForm, context)))
        }

        override fun chatSessionClosed() {
            Log.d(TAG, "$TAG:event: chatSessionClosed")
        }

        override fun messageArrived(messageId: Long, message: String, sender: String, sent: Date) {
            Log.d(TAG, "$TAG:event: messageArrived: ${message.log()}, $sender, $sent")
            // Only a sender equal to the System person type's string becomes a SystemStatement;
            // every other sender becomes an IncomingStatement.
            val statement: ChatStatement = if (sender == PersonType.System.toString()) SystemStatement() else IncomingStatement()
            statement.sId = messageId.toString()
            statement.text = message
            statement.timestamp = sent.time
            statement.scope = StatementScope.BoldScope
            chatListener?.messageArrived(statement)
        }

        override fun messageReceived(messageId: Long, message: String, sender: String, sent: Date) {
            Log.d(TAG, "$TAG:event: messageReceived by server: $messageId, $sender, $sent")
            // Status 1 marks an outgoing message the server has acknowledged; the statement is
            // rebuilt from the callback and carries the server messageId as sId.
            chatListener?.messageStatusChanged(OutgoingStatement(message, sent.time, StatementScope.BoldScope).apply {
                sId = messageId.toString()
            }, 1)
        }

        override fun operatorChanged(operator: Chatter) {
            chatListener?.operatorChanged(operator)
        }

        override fun operatorTyping(isTyping: Boolean) {
            Log.d(TAG, "${TAG}:event: operatorTyping")
            chatListener?.operatorTyping(isTyping)
        }

        override fun chatSessionError(code: Int, message: String?, data: Any?) {
            Log.d(TAG, "${TAG}:event: chatSessionError: ${code}, ${message}")
            chatListener?.error(code, message, data)
        }

        override fun formSubmissionResult(submissionData: FormResults) {
            Log.d(TAG, "BoldChat: got form submission result form:${submissionData.data} with error: ${submissionData.error}}")
            chatListener?.formSubmissionResult(submissionData)
        }

        override fun queuePositionUpdate(position: Int, unavailableFormEnabled: Boolean) {
            chatListener?.queuePositionUpdate(position, unavailableFormEnabled)
        }

        override fun onSettingsUpdated(chatSettings: BoldChatSettings) {
            chatListener?.onConfiguration(chatSettings)
        }
    }


    companion object {
        const val TAG = "BoldChat"

        /** The state after [state] on chatState++: preparing, prepared, creating, started. */
        private fun nextState(state: String): String = when (state) {
            "Preparing" -> "Prepared"
            "Prepared" -> "Creating"
            "Created" -> "Started"
            else -> "Preparing"
        }

        internal const val CustomizableChatWindowID = 2278983498331504522L

        @JvmStatic
        internal fun checkAvailability(
            apiKey: String,
            visitorId: Long = 0L,
            departmentId: Long = 0L,
            callback: ChatAvailabilityListener
        ) {
            try {
                val account = Account(apiKey)
                // A department is applied only when the id is positive, while the visitor id is
                // always set, defaulting to 0.
                if (departmentId > 0) {
                    account.setDepartmentID(departmentId)
                }
                account.setVisitorID(visitorId)
                account.getChatAvailability(callback)
            } catch (e: Exception) {
                // Any exception from building the Account or the request goes to the callback with
                // UNKNOWN_EXCEPTION instead of being thrown.
                callback.onChatAvailabilityFailed(ErrorCodes.UNKNOWN_EXCEPTION, "apiKey is malformed")
            }
        }

        @JvmStatic
        internal fun availableDepartments(apiKey: String, callback: DepartmentsResponse) {
            // No try here, so an exception from Account reaches the caller rather than the
            // callback.
            Account(apiKey).getAvailableDepartments(callback)
        }
    }
}
