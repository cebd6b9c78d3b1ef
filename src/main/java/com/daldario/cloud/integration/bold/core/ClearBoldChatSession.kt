/*
 * Moves a chat through the service's visitor calls and keeps state in step with their answers.
 * create() asks Account for a chat and moves to Created, or to ChatInactive when the answer
 * carries "Unavailable". queue() calls startChat; on success it enters ChatActive and starts
 * follow(), which polls for events and hands each one to dispatch(), which turns it into a
 * listener call. The poll loop goes on only while state is ChatActive, so an "ended" event, a
 * failed poll or destruct() stops it. sendMessage, submitForm and endChat use the same Chat
 * object, and failures reach the listener through reportError.
 */
package com.daldario.cloud.integration.bold.core

import android.content.Context
import android.util.Log
import com.daldario.cloud.core.utils.IOScope
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.weakRef
import com.daldario.cloud.integration.bold.BoldChat
import com.daldario.cloud.integration.bold.visitorapi.Account
import com.daldario.cloud.integration.bold.visitorapi.Chat
import com.daldario.cloud.integration.bold.visitorapi.EndedReason
import com.daldario.cloud.integration.bold.visitorapi.Form
import com.daldario.cloud.integration.bold.visitorapi.PersonType
import com.daldario.cloud.integration.bold.visitorapi.PostChat
import com.daldario.cloud.integration.bold.visitorapi.PreChat
import com.daldario.cloud.integration.bold.visitorapi.UnavailableForm
import com.daldario.cloud.integration.bold.visitorapi.code
import com.daldario.cloud.integration.bold.visitorapi.stringMap
import com.daldario.cloud.integration.bold.visitorapi.toForm
import com.daldario.cloud.integration.bold.visitorapi.toReason
import com.daldario.cloud.integration.core.FormResults
import com.daldario.cloud.integration.core.PostchatResults
import com.daldario.cloud.integration.core.annotations.SessionInfoKeys
import com.daldario.cloud.integration.utils.Typer
import com.google.gson.JsonObject
import java.util.Date
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.launch

/**
 * One visitor's chat with the live-chat service: the first [start] creates the chat, which may ask
 * for a pre-chat form; submitting that form, or a second [start], queues it for an operator. The
 * service's events reach [Builder.sessionListener] until the chat ends.
 */
class ClearBoldChatSession private constructor(builder: Builder, context: Context?) {

    class Builder(val apiKey: String) {
        var sessionListener: BoldChatSessionListener? = null
        var skipPreChat: Boolean = false
        var visitorId: Long? = null
        var extraData: Map<String, Any?> = emptyMap()
        /**
         * createParams holds this same map, so entries added before start() reach createChat.
         */
        val sessionParams: MutableMap<String, String> = mutableMapOf()

        fun build(context: Context?): ClearBoldChatSession = ClearBoldChatSession(this, context)
    }

    private val account = Account(builder.apiKey)
    private val listener = builder.sessionListener
    /**
     * Built once at construction; a missing visitorId is sent as 0.
     */
    private val createParams: Map<String, Any?> = mapOf(
        "VisitorID" to (builder.visitorId ?: 0L),
        "SkipPreChat" to builder.skipPreChat,
        "Data" to builder.extraData,
        "Params" to builder.sessionParams,
        "ChatWindowID" to BoldChat.CustomizableChatWindowID
    )
    /**
     * Held weakly, so the session does not keep a Context alive; userTranscriptRequest falls back
     * to it.
     */
    private val wContext = context?.weakRef()
    private var language = builder.extraData[SessionInfoKeys.Language] as? String
    /**
     * Kept from createChat so that a language change can pair the new branding with the same
     * window settings.
     */
    private var windowSettings: Map<String, String> = emptyMap()
    private val messageIds = AtomicLong()

    @Volatile
    private var state = BoldChatState.Idle

    var chatSession: Chat? = null
        private set

    val isChatActive: Boolean
        get() = state == BoldChatState.ChatActive

    /** Creates the chat when idle; queues a created chat that asked for no pre-chat form. */
    fun start() {
        when (state) {
            BoldChatState.Idle -> create()
            // A second start() queues the chat without pre-chat answers; in any other state, Error
            // included, start() only logs.
            BoldChatState.Created -> queue(null)
            else -> Log.w(TAG, "start: nothing to start in state $state")
        }
    }

    private fun create() {
        state = BoldChatState.InitialLoading
        // A failed create leaves state at Error, from which start() does nothing more.
        account.createChat(createParams, { state = BoldChatState.Error; reportError(it) }) { chat, created ->
            chatSession = chat
            listener?.visitorInfoUpdated(chat.chatID, chat.visitorID)
            windowSettings = created.stringMap("Settings")
            listener?.onSettingsUpdated(BoldChatSettings(created.stringMap("Branding"), windowSettings))
            // An answer with "Unavailable" ends the session here. Otherwise the listener gets the
            // "PreChat" part as a form, and the chat waits in Created.
            created.getAsJsonObject("Unavailable")?.let {
                state = BoldChatState.ChatInactive
                listener?.chatSessionUnavailable(it["Reason"].toReason(), it["Form"].toForm(::UnavailableForm), chat)
            } ?: run {
                state = BoldChatState.Created
                listener?.chatSessionCreated(created["PreChat"].toForm(::PreChat), chat)
            }
        }
    }

    /** Queues the chat with the pre-chat answers, if any, and follows its events. */
    private fun queue(preChat: PreChat?) {
        val chat = chatSession ?: return
        // If starting fails with pre-chat answers, the failure goes back as that form's result;
        // without answers it is reported as a session error.
        chat.call("startChat", mapOf("Fields" to preChat?.values()), { error ->
            preChat?.let { listener?.formSubmissionResult(FormResults(it.formType, error = error)) } ?: reportError(error)
        }) {
            // ChatActive must be set before follow(), which returns at once in any other state.
            state = BoldChatState.ChatActive
            listener?.chatSessionStarted()
            follow(chat, 0)
        }
    }

    private fun follow(chat: Chat, since: Int) {
        if (!isChatActive) return
        // Each answer brings events and the position to ask from next. follow() calls itself with
        // that position until state leaves ChatActive.
        chat.events(since, {
            if (isChatActive) {
                // A failed poll ends an active chat as Disconnected, with no post-chat form.
                state = BoldChatState.ChatInactive
                reportError(it)
                listener?.chatSessionEnded(EndedReason.Disconnected, null, chat)
            }
        }) { events, next ->
            events.forEach { if (isChatActive) dispatch(chat, it) }
            // Events after an "ended" in the same batch are skipped by the isChatActive check, and
            // this call then returns at once.
            follow(chat, next)
        }
    }

    private fun dispatch(chat: Chat, event: JsonObject) {
        // An event without "Time" is stamped with the local clock. Events with names not listed
        // here are ignored.
        val time = Date(event["Time"]?.asLong ?: System.currentTimeMillis())
        when (event["Event"].asString) {
            "queue" -> listener?.queuePositionUpdate(event["Position"].asInt, event["UnavailableFormEnabled"].asBoolean)
            "accepted" -> listener?.chatAccepted(time.time, operator(event))
            "typing" -> listener?.operatorTyping(event["Typing"].asBoolean)
            "message" -> listener?.messageArrived(event["MessageID"].asLong, event["Text"].asString, event["Sender"].asString, time)
            "ended" -> {
                // Leaving ChatActive stops the poll loop. A "Reason" that names no EndedReason
                // becomes Unknown.
                state = BoldChatState.ChatInactive
                listener?.chatSessionEnded(
                    EndedReason.values().firstOrNull { it.name == event["Reason"].asString } ?: EndedReason.Unknown,
                    event["PostChat"].toForm(::PostChat),
                    chat
                )
                listener?.chatSessionClosed()
            }
        }
    }

    private fun operator(event: JsonObject) = Typer(PersonType.Operator, event.getAsJsonObject("Operator")["Name"].asString)

    /** Sends the text; the id returned comes back in messageReceived once the service has it. */
    fun sendMessage(message: String): Long {
        // The id is taken even when there is no chat, and it is returned before the service
        // answers.
        val id = messageIds.incrementAndGet()
        chatSession?.call("sendMessage", mapOf("MessageID" to id, "Text" to message), ::reportError) {
            listener?.messageReceived(it["MessageID"].asLong, message, PersonType.Visitor.name, Date(it["Time"].asLong))
        }
        return id
    }

    fun updateUserTypingIndication(isTyping: Boolean) {
        if (isChatActive) chatSession?.call("typing", mapOf("Typing" to isTyping))
    }

    /** Submits a form; a pre-chat form queues the chat, every other form gets its results. */
    fun submitForm(form: Form) {
        // A pre-chat form is not sent through submitForm; it starts the chat through queue().
        if (form is PreChat) return queue(form)
        chatSession?.call("submitForm", mapOf("Form" to form.formType, "Fields" to form.values()),
            { listener?.formSubmissionResult(results(form, null, it)) }) {
            listener?.formSubmissionResult(results(form, it, null))
        }
    }

    /**
     * Both success and failure come through here: a post-chat form yields PostchatResults with the
     * TranscriptEmail answer, and any other form yields FormResults with "Data".
     */
    private fun results(form: Form, answer: JsonObject?, error: NRError?): FormResults =
        if (form is PostChat) PostchatResults(false, answer?.get("TranscriptEmail")?.asString, error)
        else FormResults(form.formType, answer?.get("Data")?.asString, error)

    fun endChat(reason: EndedReason) {
        // State does not change here; it leaves ChatActive only when the poll loop dispatches
        // "ended" or a poll fails.
        chatSession?.call("endChat", mapOf("Reason" to reason.name), ::reportError)
    }

    /** Changes the chat's language off the calling thread; [callback] gets the result. */
    fun changeLanguage(language: String, formData: FormData?, callback: ((LanguageChangeResult) -> Unit)?) {
        val chat = chatSession ?: return
        IOScope().launch {
            // The session's language is replaced only by a result without an error.
            LanguageChangeResultListener(formData) { result ->
                if (result.error == null) this@ClearBoldChatSession.language = result.language
                callback?.invoke(result)
            }.change(language, this@ClearBoldChatSession.language) {
                chat.changeLanguage(language, it, it) { branding ->
                    listener?.onSettingsUpdated(BoldChatSettings(branding, windowSettings))
                }
            }
        }
    }

    /** The form that asks where to email the transcript, once there is a chat. */
    fun userTranscriptRequest(context: Context?, callback: (UserTranscriptRequest) -> Unit) {
        callback(UserTranscriptRequest().apply {
            // Without a chat, the callback gets an error. Otherwise EmailData gets the given
            // context or, if that is null, the weakly held one, which may already be gone.
            if (chatSession == null) error = NRError("transcript_error", "illegal_state_error", "There is no chat yet.")
            else data = EmailData(context ?: wContext?.get())
        })
    }

    fun destruct() {
        // Finished stops the poll loop at its next step, and start() does nothing afterwards.
        state = BoldChatState.Finished
        chatSession?.close()
    }

    private fun reportError(error: NRError) {
        // The listener gets the number from NRError.code, and the description, or the reason when
        // there is no description.
        listener?.chatSessionError(error.code, error.description ?: error.reason, error)
    }

    companion object {
        private const val TAG = "ClearBoldChatSession"
    }
}
