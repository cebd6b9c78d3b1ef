/*
 * Connects a BoldEngine live chat to the UI chat handler framework. It starts and ends chats on
 * the engine and posts outgoing statements. It also turns engine callbacks (state, errors,
 * messages, operator, queue, form results) into events for the listener. The handler registers
 * itself as the engine's chat listener when a chat starts, and it implements BoldEngine by
 * delegating to the same engine it wraps. Posted statements are kept by the id the engine returns
 * until a status change removes them, or until an "Ending" state or destruct clears them all.
 */
package com.daldario.cloud.ui.bold

import android.content.Context
import android.util.Log
import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.Event
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.log
import com.daldario.cloud.core.utils.weakRef
import com.daldario.cloud.integration.bold.BoldAccount
import com.daldario.cloud.integration.bold.BoldChatListener
import com.daldario.cloud.integration.bold.BoldEngine
import com.daldario.cloud.integration.bold.core.BoldChatSettings
import com.daldario.cloud.integration.core.AccountEvent
import com.daldario.cloud.integration.core.AccountInfo
import com.daldario.cloud.integration.core.AutoOutgoingStatement
import com.daldario.cloud.integration.core.ErrorEvent
import com.daldario.cloud.integration.core.FormResults
import com.daldario.cloud.integration.core.InQueueEvent
import com.daldario.cloud.integration.core.MessageEvent
import com.daldario.cloud.integration.core.OperatorEvent
import com.daldario.cloud.integration.core.StateEvent
import com.daldario.cloud.integration.core.StatusEvent
import com.daldario.cloud.integration.core.SubmissionResultsEvent
import com.daldario.cloud.integration.core.UploadEvent
import com.daldario.cloud.integration.core.UploadResult
import com.daldario.cloud.integration.core.UserEvent
import com.daldario.cloud.integration.core.configuration.ChatSettings
import com.daldario.cloud.integration.core.parseErrorCode
import com.daldario.cloud.integration.utils.Chatter
import com.daldario.cloud.integration.utils.FileUploadInfo
import com.daldario.cloud.ui.structure.ConfigurationEvent
import com.daldario.cloud.ui.structure.configuration.ConfigurationRepository
import com.daldario.cloud.ui.structure.configuration.UiConfigurations
import com.daldario.cloud.ui.structure.handlers.BaseChatHandler
import java.io.StringReader
import kotlin.reflect.KMutableProperty
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * The constructor's engine serves both as the delegate for BoldEngine and as the value of the
 * overriding engine property.
 */
class BoldChatHandler(context: Context, engine: BoldEngine) :
        BaseChatHandler(), BoldChatListener, BoldEngine by engine {

    /**
     * Must be assigned before isEnabled or uploadFile runs, or reading it throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var configurationRepository: ConfigurationRepository<BoldChatSettings>

    override val scope = StatementScope.BoldScope

    /**
     * Active only when both the base handler and the engine report active.
     */
    override fun isActive(): Boolean = super<BaseChatHandler>.isActive() && engine.isActive()

    override fun isLiveChat(): Boolean = true

    /**
     * The context is held weakly, so startChat does nothing once it has been collected. A
     * "Chat_Window_Attached_Context" state event replaces it.
     */
    private var wContext = context.weakRef()
    /**
     * Keys are ids returned by engine.postMessage. Entries leave through messageStatusChanged, or
     * are cleared by the "Ending" state and destruct.
     */
    private val sentMessages = mutableMapOf<String, ChatStatement>()
    override val engine: BoldEngine = engine

    override fun startChat(accountInfo: AccountInfo) {
        val context: Context? = wContext.get()
        if (context != null) {
            // The listener is set before prepare, so callbacks raised while the engine prepares
            // reach this handler.
            engine.chatListener = this
            accountInfo.info.addConfigurations(
                "IncludeBrandingValues" to true.toString(),
                "IncludeLayeredBrandingValues" to true.toString(),
                "IncludeChatWindowSettings" to true.toString())
            // A plain AccountInfo is wrapped in a BoldAccount; one that is already a BoldAccount
            // is passed as it is.
            engine.prepare((accountInfo as? BoldAccount) ?: BoldAccount(accountInfo))
        }
    }

    override fun endChat(forceClose: Boolean) {
        // Only a forced close detaches the listener. A normal end keeps receiving callbacks, such
        // as the "Ending" state.
        if (forceClose) {
            engine.chatListener = null
        }
        engine.end(forceClose)
    }

    override fun destruct() {
        super<BaseChatHandler>.destruct()
        Log.d(TAG, ":destruct")
        sentMessages.clear()
        engine.destruct()
    }

    override fun post(message: ChatStatement) {
        // postMessage is only called while the engine is active, so an inactive engine yields a
        // null id. For example, a null id passes status -3 and a returned id passes status 2,
        // always keyed by the statement's own sId.
        val chatStatementId: String? = engine.takeIf { engine.isActive() }?.postMessage(message.text)
        if (chatStatementId != null) {
            sentMessages[chatStatementId] = message
        }
        passEvent(StatusEvent(message.sId,
                if (chatStatementId == null) -3 else 2,
                message))
    }

    /**
     * When the map holds an entry for message.sId, the stored statement is reported with the new
     * status. Otherwise, plain (non-html) text is shown as an AutoOutgoingStatement, whose status
     * is passed once its MessageEvent callback fires. Html text is then dropped.
     */
    override fun messageStatusChanged(message: ChatStatement, status: Int) {
        sentMessages.remove(message.sId)?.apply {
            passEvent(StatusEvent(sId, status, this))
        } ?: run {
            message.text.takeIf { !it.isHtml() }?.also {
                AutoOutgoingStatement(message).apply {
                    passEvent(MessageEvent(this) {
                        passEvent(StatusEvent(sId, status, this))
                    })
                }
            }
        }
    }

    override fun onConfiguration(settings: ChatSettings) {
        // Settings go straight to the listener under "configurations" with this handler's scope;
        // the event's callback does nothing.
        listener?.handleEvent("configurations", ConfigurationEvent(settings, scope = scope) { _, _ -> })
    }

    override fun stateChanged(prevState: String, state: String, data: Any?) {
        Log.d(TAG, "stateChanged: prevState = $prevState, state = $state, data = $data")
        // Only these three states change chatStarted. Every state, including unlisted ones, is
        // still forwarded by passStateEvent.
        when (state) {
            "Started" -> chatStarted = true
            "Unavailable" -> chatStarted = false
            "Ending" -> {
                chatStarted = false
                sentMessages.clear()
            }
        }
        passStateEvent(state, data)
    }

    override fun error(code: Int, message: String?, data: Any?) {
        // An NRError carried in data takes priority; otherwise the numeric code goes through
        // parseErrorCode with "live_chat_error" and is sent along with the message and data.
        passEvent(if (data is NRError) ErrorEvent(data)
        else ErrorEvent(code.parseErrorCode("live_chat_error"), message, data))
    }

    override fun onError(error: NRError) {
        passEvent(ErrorEvent(error))
    }

    override fun operatorTyping(isTyping: Boolean) {
        Log.d(TAG, "got operatorTyping event [$isTyping]")
        passEvent(OperatorEvent("operator_typing", scope, isTyping))
    }

    override fun operatorChanged(chatter: Chatter) {
        passEvent(OperatorEvent("operator_changed", scope, chatter))
    }

    override fun messageArrived(chatStatement: ChatStatement) {
        Log.d(TAG, "messageArrived: " +
                "${chatStatement.javaClass.name}, id:[${chatStatement.sId}], text:${chatStatement.text.log()}")
        passEvent(MessageEvent(chatStatement))
    }

    override fun visitorInfoUpdated() {
        passEvent(AccountEvent(engine.account))
    }

    override fun formSubmissionResult(submissionData: FormResults) {
        listener?.handleEvent("data", SubmissionResultsEvent(
                SubmissionResultsEvent.SubmissionType.fromFormType(submissionData.formType), submissionData))
    }

    override fun queuePositionUpdate(position: Int, unavailableFormEnabled: Boolean) {
        passEvent(InQueueEvent(position, unavailableFormEnabled, StatementScope.BoldScope))
    }

    override fun isEnabled(name: String, default: Boolean?, data: Any?): Boolean? {
        // As in BaseChatHandler, a null default falls back to the UI feature default.
        return configurationRepository.isEnabled(name, default ?: UiConfigurations.FeaturesDefaults.isEnabled(name), data)
    }

    override fun handleEvent(name: String, event: Event) {
        when (name) {
            "user_action" -> {
                // Of the user actions, only "userTyping" goes to the engine; all others take the
                // base handler's path.
                when ((event as? UserEvent)?.action) {
                    "userTyping" -> engine.handleEvent(name, event)
                    else -> super<BaseChatHandler>.handleEvent(name, event)
                }
            }
            "state" -> {
                (event as? StateEvent)?.apply {
                    // Only "Chat_Window_Attached_Context" with a Context as data is acted on. The
                    // engine sees the event first, then the weak reference switches to the new
                    // context. Other "state" events are not passed to the base handler.
                    when (state) {
                        "Chat_Window_Attached_Context" ->
                            (data as? Context)?.run {
                                engine.handleEvent(name, event)
                                wContext = weakRef()
                            }
                    }
                }
            }
            else -> super<BaseChatHandler>.handleEvent(name, event)
        }
    }

    override fun uploadFile(uploadInfo: FileUploadInfo, uploadCompletion: ((UploadResult) -> Unit)?) {
        when {
            // Comparing with true makes a null answer count as disabled.
            isEnabled("file_upload_ftr") == true -> {
                // With no uploader or an inactive engine, nothing is uploaded and uploadCompletion
                // is not invoked. Progress is reported to the listener as "upload" events.
                uploader?.takeIf { engine.isActive() }?.upload(uploadInfo, engine.accountDetails(),
                        { progress -> listener?.handleEvent("upload", UploadEvent(progress, uploadInfo)) },
                        uploadCompletion)
            }
            else -> {
                // When the feature is off, an error event goes to the listener instead, and
                // uploadCompletion is not called.
                Log.e(TAG, "!!! Got upload request while feature is disabled. " +
                        "NRError.UploadError is passed.")
                listener?.handleEvent("error", ErrorEvent(NRError("upload_error", "illegal_state_error",
                        "Got upload request while feature is disabled.")))
            }
        }
    }

    companion object {
        const val TAG = "BoldChatHandler"

        /**
         * Built on the first isHtml call and then reused by every later call.
         */
        private val xmlParser by lazy { createXmlParser() }

        // Text counts as html when the parser reads its first token without error
        fun String.isHtml(): Boolean {
            return try {
                xmlParser.run {
                    // setInput points the one shared parser at the new text before the first token
                    // is read.
                    setInput(StringReader(this@isHtml))
                    next()
                    eventType
                    true
                }
            } catch (e : XmlPullParserException) {
                false
            }
        }
    }
}

/** A parser of XML text, for telling html from plain text. */
private fun createXmlParser() = XmlPullParserFactory.newInstance().newPullParser()

// Sets the "extra" property reflectively when the implementation exposes a mutable one
private fun FileUploadInfo.extra(extra: Any?) {
    // Any exception is swallowed, so a missing or read-only property leaves the object unchanged.
    try {
        (this::class.members.firstOrNull { it.name == "extra" } as? KMutableProperty<*>)
                ?.setter?.call(this, extra)
    } catch (e: Exception) {
    }
}
