/*
 * Connects a chat engine to the chat screen. Engine events arrive through handleEvent and are
 * routed by name to handlers that add chat elements, show or remove components through
 * chatDelegate, and pass events on to the outer listener. Lifecycle states from Created through
 * Ended decide which forms are shown, and they drive the queue bar, the typing indicator and the
 * input bar. Prechat, postchat, unavailability and transcript forms are published as FormEvents,
 * and their outcome comes back through FormCompletion. Shared state lives in formListener,
 * activeForm, uploadsStripEnabled and the stateStorage keys "QueueEvent", "StateEvent" and
 * "inputHint", which onResume and enableChatInput read back.
 */
package com.daldario.cloud.ui.bold

import android.content.Context
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.LifecycleOwner

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.EventParams
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.model.SystemStatement
import com.daldario.cloud.core.model.TrackParamsConstants
import com.daldario.cloud.core.utils.Event
import com.daldario.cloud.core.utils.EventListener
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.Notification
import com.daldario.cloud.core.utils.defaultsTo
import com.daldario.cloud.core.utils.runMain
import com.daldario.cloud.core.utils.weakRef
import com.daldario.cloud.integration.bold.BoldAccount
import com.daldario.cloud.integration.bold.BoldEngine
import com.daldario.cloud.integration.bold.core.BoldChatSettings
import com.daldario.cloud.integration.bold.core.BoldEventParams
import com.daldario.cloud.integration.bold.core.FormData
import com.daldario.cloud.integration.bold.core.LanguageChangeRequest
import com.daldario.cloud.integration.bold.core.LanguageChangeResult
import com.daldario.cloud.integration.bold.core.PostChatData
import com.daldario.cloud.integration.bold.core.PreChatData
import com.daldario.cloud.integration.bold.core.UnavailabilityData
import com.daldario.cloud.integration.bold.visitorapi.EndedReason
import com.daldario.cloud.integration.bold.visitorapi.Form
import com.daldario.cloud.integration.bold.visitorapi.PreChat
import com.daldario.cloud.integration.core.AccountEvent
import com.daldario.cloud.integration.core.AccountInfo
import com.daldario.cloud.integration.core.ErrorEvent
import com.daldario.cloud.integration.core.InQueueEvent
import com.daldario.cloud.integration.core.MessageEvent
import com.daldario.cloud.integration.core.NotificationEvent
import com.daldario.cloud.integration.core.OperatorEvent
import com.daldario.cloud.integration.core.OutgoingStatement
import com.daldario.cloud.integration.core.PostchatResults
import com.daldario.cloud.integration.core.StateEvent
import com.daldario.cloud.integration.core.StatusEvent
import com.daldario.cloud.integration.core.SubmissionResultsEvent
import com.daldario.cloud.integration.core.UnavailableEvent
import com.daldario.cloud.integration.core.UnavailableReason
import com.daldario.cloud.integration.core.UploadEvent
import com.daldario.cloud.integration.core.UploadResult
import com.daldario.cloud.integration.core.UserEvent
import com.daldario.cloud.integration.core.configuration.ChatSettings
import com.daldario.cloud.integration.core.configuration.VoiceSupport
import com.daldario.cloud.integration.utils.Chatter
import com.daldario.cloud.integration.utils.FileUploadInfo
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.bold.ui.ChatForm
import com.daldario.cloud.ui.bold.ui.ChatFormViewModel
import com.daldario.cloud.ui.bold.ui.FormEvent
import com.daldario.cloud.ui.bold.ui.FormListener
import com.daldario.cloud.ui.structure.CmpEvent
import com.daldario.cloud.ui.structure.ProgressNotification
import com.daldario.cloud.ui.structure.UploadNotification
import com.daldario.cloud.ui.structure.UserInputEvent
import com.daldario.cloud.ui.structure.configuration.ChatUIProvider
import com.daldario.cloud.ui.structure.configuration.ConfigurationRepository
import com.daldario.cloud.ui.structure.elements.ChatElement
import com.daldario.cloud.ui.structure.elements.ChatElement.Companion.toElement
import com.daldario.cloud.ui.structure.elements.StickySystemElement
import com.daldario.cloud.ui.structure.handlers.LiveChatUIHandler
import com.daldario.cloud.ui.views.adapters.ExtendedBubbleContentUIAdapter
import com.daldario.cloud.ui.views.autocomplete.ChatInputData
import com.daldario.cloud.ui.views.chatelement.UploadChatStatement

import java.lang.ref.WeakReference

/**
 * Registers itself as the engine's listener in init. That block runs after the property
 * initialisers above it, so engine and configurationRepository already exist when it runs.
 */
class BoldChatUIHandler(context: Context, boldEngine: BoldEngine) : LiveChatUIHandler(context), EventListener {
    /**
     * This same repository is handed to the engine in init, so the UI and the engine read one set
     * of settings.
     */
    override val configurationRepository: ConfigurationRepository<BoldChatSettings> = initConfigurationRepository(context)
    override val engine = BoldChatHandler(context, boldEngine)
    val account: BoldAccount get() = engine.account
    /**
     * Reads and writes go straight to the engine, so assigning an uploader here replaces the one
     * the engine uses.
     */
    override var uploader
        get() = engine.uploader
        set(value) { engine.uploader = value }
    override fun isActive() = engine.isActive()
    /**
     * Read fresh from the engine on every access and compared with "Prepared" to tell whether the
     * chat has been created yet.
     */
    private val chatState get() = engine.chatState

    private val chatProviderName = "BOLD"
    /**
     * Maps a state name to the notification that handleState sends to chatDelegate. For example,
     * state "Ended" sends "on_chat_end", and states not listed send nothing.
     */
    private val notifications =
            mapOf("Accepted" to "on_chat_accepted", "Ended" to "on_chat_end")

    /**
     * True while the uploads strip component is shown. It is set at the first progress-0 event and
     * cleared when the component reports idle, so the strip is added once per batch of uploads.
     */
    private var uploadsStripEnabled = false
    /**
     * A start action deferred by chatCreated when no chatDelegate was attached. It runs once at
     * Chat_Window_Loaded and is then cleared.
     */
    private var onWindowLoaded: (() -> Unit)? = null
    /**
     * Completion handler for the form currently on offer. While it is non-null, chatEnding does
     * not inject its ended message.
     */
    private var formListener: FormCompletion? = null

    /**
     * Routes a form's outcome back to the handler through a weak reference. If the handler has
     * been collected, every callback does nothing.
     */
    class FormCompletion(
            uiHandler: BoldChatUIHandler,
            private val formData: FormData?,
            private val postBlock: (() -> Unit)? = null
    ) :
        FormListener
    {
        private var wHandler: WeakReference<BoldChatUIHandler> = weakRef(uiHandler)

        // A null result with formData present shows the same form again. A null result with no
        // formData is ignored.
        override fun onComplete(result: Form?) {
            if (result != null) {
                wHandler.get()?.onFormResult(result, postBlock)
            } else {
                formData?.let {
                    wHandler.get()?.showChatForm(formData, postBlock)
                }
            }
        }

        // Cancellation handling depends on formType; see handleFormCancellation.
        override fun onCancel(formType: String?) {
            wHandler.get()?.handleFormCancellation(formType, postBlock)
        }

        override fun onLanguageRequest(
                languageChangeRequest: LanguageChangeRequest,
                callback: ((LanguageChangeResult) -> Unit)?
        ) {
            wHandler.get()?.changeLanguage(languageChangeRequest, callback)
        }
    }

    /**
     * Wires the shared configuration into the engine and subscribes to engine events, which then
     * arrive in handleEvent.
     */
    init {
        engine.configurationRepository = configurationRepository
        engine.setListener(this)
    }

    override val scope: StatementScope get() = StatementScope.BoldScope

    /**
     * Evaluated once, on the first operator typing event. A configuration change made afterwards
     * does not change this value.
     */
    private val isTypingEnabled: Boolean? by lazy { isEnabled("typingIndication") }

    @Suppress("UNCHECKED_CAST")
    override fun <T : ChatSettings> initChatSettings(): T {
        return BoldChatSettings().apply {
            enableChatLogRequest = true
        } as T
    }

    /**
     * The UI update and the configuration event happen first. The engine is created only if the
     * chat is still in "Prepared", so a configuration change during a running chat does not create
     * a second conversation.
     */
    override fun wrapupConfigurationChange() {
        updateConfigurationOnUI()
        passConfigurationEvent()
        if (chatState.equals("Prepared")) {
            engine.create()
        }
    }

    /**
     * Settings of any type other than BoldChatSettings are ignored. A null uiProvider leaves the
     * current UI configuration unchanged.
     */
    override fun updateConfigurations(chatSettings: ChatSettings, uiProvider: ChatUIProvider?) {
        (chatSettings as? BoldChatSettings)?.let { settings ->
            configurationRepository.chatSettings.applyOther(settings)
        }
        uiProvider?.let { configurationRepository.uiConfiguration = it }
    }

    /**
     * Adds the agent avatar to incoming bubbles, but only where the adapter is an
     * ExtendedBubbleContentUIAdapter. Other adapters pass through unchanged.
     */
    override fun initUIConfiguration(context: Context) =
        super.initUIConfiguration(context).apply {
            chatElementsUIProvider.incomingUIProvider.setConfigure {
                it.apply {
                    (this as? ExtendedBubbleContentUIAdapter)?.setAvatar(ContextCompat.getDrawable(uiContext, R.drawable.agent))
                }
            }
        }

    /**
     * Before the chat exists, the full base handling runs, which ends in
     * wrapupConfigurationChange. After that, settings are only merged and nothing is re-created.
     */
    override fun handleConfiguration(settings: ChatSettings) {
        if (chatState.equals("Prepared")) {
            super.handleConfiguration(settings)
        } else {
            updateConfigurations(settings, null)
        }
    }

    /**
     * Needs the lifecycle owner from viewModelSupplier. Without it, the view model gets no form
     * data and no observers, so no submission result is delivered.
     */
    private fun initFormViewModel(formData: FormData) {
        val (viewModel, owner) = formViewModel
        if (owner == null) {
            Log.w(TAG, "Form initialization can't proceed: lifeCycleOwner could not be established.")
            return
        }
        viewModel?.apply {
            onFormData(formData)
            // A state of "Canceled" goes to onCancel. Any other state goes to onComplete, and data
            // that is not a Form arrives as null, which makes FormCompletion show the form again.
            observeSubmission(owner) { formEvent ->
                Log.e(TAG, "Got form submission event ${formEvent?.state}")
                formListener?.apply {
                    if (formEvent?.state == "Canceled") {
                        onCancel(formData.formType)
                    } else {
                        onComplete(formEvent?.data as? Form)
                    }
                }
                // Passing null removes both observers after the first event, so each call to
                // initFormViewModel handles one submission.
                observeSubmission(owner, null) // Observe once and stop.
                observeLanguageChanges(owner, null) // Stop observing language changes as well.
            }
            // The pair holds a language code and a reply function. The change result is turned
            // into success = (error == null) plus the error description, or an empty string when
            // there is none.
            observeLanguageChanges(owner) {
                val languageCode = it?.first
                Log.i(TAG, "Prechat: Language change detected: [${languageCode ?: ""}]")
                languageCode?.let { code ->
                    formListener?.onLanguageRequest(LanguageChangeRequest(code, formData)) { result ->
                        it.second.invoke(result.error == null, result.error?.description.orEmpty())
                    }
                }
            }
        }
    }

    /**
     * formListener is replaced before the view model is set up, so the new observers report to the
     * listener for this form.
     */
    private fun showChatForm(chatFormData: FormData, postBlock: (() -> Unit)? = null) {
        formListener = FormCompletion(this, chatFormData, postBlock)
        initFormViewModel(chatFormData)
        activeForm = ChatForm.create(chatFormData.formType)
        chatDelegate?.let {
            // isShown is false when ChatForm.create returns null or the delegate refuses the form,
            // and that case is handled as a cancellation. A missing chatDelegate is reported as an
            // error instead.
            val isShown: Boolean = activeForm?.let { form ->
                if (form is DialogFragment)
                    it.showDialog(form)
                else
                    it.showFragment(form, true)
            } ?: false
            if (!isShown) {
                formListener?.onCancel(chatFormData.formType)
            }
        } ?: onError(NRError(
                "conversation_creation_error",
                "illegal_state_error",
                "Chat form ${chatFormData.formType} can't be displayed."
        ))
    }

    /**
     * Both entries are null when viewModelSupplier or its provider is missing. The owner can still
     * be present when the view model is not.
     */
    private val formViewModel: Pair<ChatFormViewModel?, LifecycleOwner?>
        get() {
            val viewModelProvider = viewModelSupplier?.viewModelProvider
            return Pair(
                    viewModelProvider?.let {
                        it.first?.get(ChatFormViewModel::class.java)
                    },
                    viewModelProvider?.second
            )
        }

    /**
     * Every tracked event from this handler is stamped with the provider name "BOLD" before the
     * base tracking runs.
     */
    override fun trackEvent(eventParams: EventParams?) {
        eventParams?.apply { chatProvider = chatProviderName }
        super.trackEvent(eventParams)
    }

    /**
     * The event name is trackPrefix followed by the action, and fieldNumber is the field count as
     * text; a form with 3 fields sends "3". Nothing is tracked when the form or its prefix is
     * null.
     */
    private fun trackFormAction(form: Form?, @TrackParamsConstants.TrackQueryParameters action: String) {
        form?.let { trackedForm ->
            trackedForm.trackPrefix?.let {
                val params = BoldEventParams(it + action)
                params.fieldNumber = trackedForm.formFields.size.toString()
                trackEvent(params)
            }
        }
    }

    /**
     * Prechat cancellation injects a canceled message and moves to "Canceled". Postchat and
     * unavailability cancellation run postBlock and then end the chat. Other form types only clear
     * the form.
     */
    private fun handleFormCancellation(formType: String?, postBlock: (() -> Unit)?) {
        waiting(false)
        formType?.let {
            when (it) {
                "PreChatForm" -> {
                    injectSystemMessage(getString("R.string.chat_canceled_by_user"))
                    passStateEvent("Canceled")
                }
                "PostChatForm", "UnavailabilityForm" -> {
                    postBlock?.invoke()
                    handleState(StateEvent("Ended"))
                }
            }
        }
        clearForm()
    }

    /**
     * The form is submitted and tracked. Prechat field key/value pairs are copied into the
     * account's extra data, and the account is published. postBlock and clearForm run even when
     * result is null.
     */
    fun onFormResult(result: Form?, postBlock: (() -> Unit)? = null) {
        result?.let {
            engine.submitForm(it)
            trackFormAction(result, "Submitted")
            if (it is PreChat) {
                account.info.addExtraData(*it.formFields.map { field -> Pair(field.key, field.value) }.toTypedArray())
                listener?.handleEvent("data", AccountEvent(account))
            }
        }
        postBlock?.invoke()
        clearForm()
    }

    private fun clearForm() {
        formListener = null
        activeForm = null
    }

    /**
     * Branding is applied before tracking and publishing. The outer listener decides how to show
     * the form, and the result returns through the FormCompletion carried in the event.
     */
    private fun presentForm(chatFormData: FormData, doNext: (() -> Unit)? = null) {
        chatFormData.applyBranding(configurationRepository.chatSettings.branding)
        trackFormAction(chatFormData.chatForm, "Presented")
        formListener = FormCompletion(this, chatFormData, doNext)
        listener?.handleEvent("data", FormEvent(chatFormData, formListener!!))
    }

    /**
     * The waiting indicator stays on until chatStarted, a start error or unavailability turns it
     * off.
     */
    override fun startChat(accountInfo: AccountInfo) {
        super.startChat(accountInfo)
        waiting(true)
        engine.startChat(accountInfo)
    }

    /**
     * Restores the queue bar from a stored QueueEvent. If the stored state was Pending_Acceptance,
     * waiting for acceptance starts again.
     */
    override fun onResume() {
        super.onResume()
        stateStorage.get<InQueueEvent>("QueueEvent")?.also {
            setQueueEnable(true)
            notifyQueuePosition(it)
        }

        val event = stateStorage.get<String>("StateEvent")
        when {
            event != null -> {
                Log.v(TAG, "stored StateEvent $event")
                if (event == "Pending_Acceptance")
                    waitAcceptance()
            }
        }
    }

    /**
     * Uploads stop before the engine ends the chat. A forced close goes through chatEnding with
     * reason App, which never presents a postchat form. Otherwise only the chat UI is cleared.
     */
    override fun endChat(forceClose: Boolean) {
        uploader?.stop()
        engine.endChat(forceClose)
        chatDelegate?.notify(Notification("on_chat_end"))
        if (forceClose)
            chatEnding(PostChatData(EndedReason.App))
        else
            clearChatUI()
    }

    /**
     * A system statement replaces earlier system elements through cleanPrevious. Other statements
     * are tracked and sent to the engine only when injectElement returns an element.
     */
    override fun post(message: ChatStatement) {
        message.scope = scope
        if (message is SystemStatement) {
            injectElement(message) { cleanPrevious() }
        } else
            injectElement(message)?.apply {
                trackEvent(BoldEventParams("KEY - First Message to Agent Sent"))
                engine.post(message)
            }
    }

    /**
     * postEvent runs after every branch, including events passed to the base class.
     */
    override fun handleEvent(name: String, event: Event) {
        when (name) {
            "operator" -> handleOperatorEvent(event as? OperatorEvent)
            "data", "user_action" -> handleDataAction(event)
            "error" -> handleError(event as? ErrorEvent)
            "state" -> handleState(event as? StateEvent)
            "Component" -> handleCmpEvent(event as? CmpEvent)
            "statement_status" -> {
                (event as? StatusEvent)?.let {
                    updateStatus(it.statement, it.status)
                }
            }
            "message" -> handleMessageEvent(event as? MessageEvent)
            "upload" -> handleUploadEvent(event as? UploadEvent)
            else -> super<LiveChatUIHandler>.handleEvent(name, event)
        }
        event.postEvent?.invoke()
    }

    /**
     * While acceptance is pending, a system message is wrapped as a sticky element tagged with the
     * accept and end notification names. Trailing sticky elements are dropped first, so only the
     * latest one remains.
     */
    private fun handleMessageEvent(event: MessageEvent?) =
        event?.message?.let { message ->
            if (message is SystemStatement && isPending) {
                injectElement(StickySystemElement(arrayListOf("on_chat_accepted", "on_chat_end"), message)) {
                    chatRepository.dropLastWhile { it is StickySystemElement }
                }
            } else
                injectElement(message)
        }

    /**
     * When the base class intercepts the upload element, nothing is uploaded and uploadCompletion
     * is never called.
     */
    override fun uploadFile(uploadInfo: FileUploadInfo, uploadCompletion: ((UploadResult) -> Unit)?) {
        if (super.intercept(UploadChatStatement(uploadInfo, scope).toElement())) return // uploads blocked
        engine.uploadFile(uploadInfo) { handleUploadResults(it, uploadCompletion) }
    }

    /**
     * The engine may answer on any thread, so the result is handled on the main thread.
     */
    override fun changeLanguage(request: LanguageChangeRequest, completion: ((LanguageChangeResult) -> Unit)?) {
        engine.changeLanguage(request) { languageChangeResult ->
            runMain { handleLanguageChangeResult(languageChangeResult, completion) }
        }
    }

    /**
     * Events other than user actions and submission results go straight to the outer listener
     * under their own type.
     */
    private fun handleDataAction(event: Event) {
        when (event) {
            is UserEvent -> handleUserAction(event)
            is SubmissionResultsEvent -> handleSubmissionEvent(event)
            else -> listener?.handleEvent(event.type, event)
        }
    }

    /**
     * A not_found_error gets a localised description. With a form active, an error is passed as an
     * ErrorEvent; otherwise the new form data is rebranded and pushed into the view model. The
     * callback always runs, but the language_changed notification is sent only on success.
     */
    internal fun handleLanguageChangeResult(changeResult: LanguageChangeResult, callback: ((LanguageChangeResult) -> Unit)?) {
        changeResult.error?.let { error ->
            if (error.reason == "not_found_error") {
                error.description = getString("R.string.language_not_available")
            }
        }
        activeForm?.let {
            changeResult.error?.apply { passEvent(ErrorEvent(this)) } ?:
            changeResult.formData?.apply {
                updateBrandings(configurationRepository.chatSettings.branding)
                formViewModel.first?.onFormData(this)
            }
        }
        callback?.invoke(changeResult)
        changeResult.error ?: let {
            listener?.handleEvent("notification",
                    NotificationEvent(Notification("language_changed", changeResult.language)))
        }
    }


    /**
     * "endChat" ends the chat without forcing it. Other actions reach the listener only when their
     * scope is this handler's or unknown.
     */
    override fun handleUserAction(event: UserEvent) {
        super.handleUserAction(event)
        if (event.action == "endChat") {
            endChat(false)
            return
        }

        if (event.scope == scope || StatementScope.UnknownScope == event.scope)
            listener?.handleEvent(event.type, event)
    }

    /**
     * The engine sees the input after the base class has handled it.
     */
    override fun handleActionInput(event: UserInputEvent) {
        super.handleActionInput(event)
        engine.handleEvent("user_action", event)
    }

    /**
     * Actions other than typing and operator changes are ignored.
     */
    private fun handleOperatorEvent(event: OperatorEvent?) {
        event ?: return

        when (event.action) {
            "operator_typing" -> handleOperatorTyping(event)
            "operator_changed" -> handleOperatorChanged(event)
        }
    }

    private fun handleOperatorChanged(event: OperatorEvent) {
        event.operator?.let {
            operatorChanged(it)
        }
    }

    /**
     * Only an explicit true enables this, so an unset (null) option counts as disabled. Data that
     * is not a Boolean skips the indicator, but the event is still forwarded.
     */
    private fun handleOperatorTyping(event: OperatorEvent) {
        if (isTypingEnabled != true)
            return
        (event.data as? Boolean)?.let { isTyping -> operatorTyping(isTyping) }
        listener?.handleEvent("operator", event)
    }

    /**
     * Uploads and the engine are shut down after the base teardown. The deferred start and the
     * form listener are dropped so that no callback can reach a destroyed UI.
     */
    override fun destruct() {
        super.destruct()
        Log.v(TAG, ":destruct")
        onWindowLoaded = null
        uploader?.stop()
        engine.destruct()
        formListener = null
    }

    /**
     * For postchat results, the chat is ended whether or not the submission failed. The event is
     * always forwarded to the listener.
     */
    private fun handleSubmissionEvent(event: SubmissionResultsEvent) {
        if (event.submissionType == "postchatSubmission") {
            val postChatResults = event.data as? PostchatResults
            postChatResults?.also {
                // For example: with an error, no key. With transcriptForm false and an email,
                // "submitted_and_emailed". With transcriptForm true and an email, "emailed". With
                // transcriptForm true and no email, no key.
                val messageBrandingKey = when {
                    postChatResults.error != null -> null
                    !postChatResults.transcriptForm ->
                        if (postChatResults.transcriptEmail != null) "api#postchat#submitted_and_emailed"
                        else "api#postchat#submitted"
                    postChatResults.transcriptEmail != null -> "api#postchat#emailed"
                    else -> null
                }
                // The message is the branding text, a space, then the email or an empty string. It
                // stays null when no key was chosen.
                postChatResults.submitMsg =
                        messageBrandingKey?.let {
                            "${getBranding(it)} ${postChatResults.transcriptEmail ?: ""}"
                        }
                Log.d(TAG, "PostChatFormSubmission: ${postChatResults.submitMsg}")
                // The result is shown in the chat.
                postChatResults.submitMsg?.let { injectSystemMessage(it) }
            }
            handleState(StateEvent("Ended"))
        } else if (event.submissionType == "unavailabilitySubmission") {
            handleState(StateEvent("Ended"))
        }
        listener?.handleEvent(event.type, event)
    }

    /**
     * Tags the unavailability with this handler's scope.
     */
    private fun passUnavailableEvent(isFollowedByForm: Boolean, unavailableReason: String, message: String) =
        passEvent(UnavailableEvent(isFollowedByForm, unavailableReason, scope, message))

    /**
     * Configuration errors pass through unchanged. Start errors and any other error arriving while
     * the chat is inactive are reported as unavailability, with the reason taken from the error
     * data or defaulting to Error.
     */
    private fun handleError(error: ErrorEvent?) {
        error ?: return
        Log.d(TAG, "ErrorEvent: [${error.code}: ${error.message}]")
        when (error.code) {
            "configuration_error" -> passEvent(error)
            "chat_start_error" -> {
                waiting(false)
                val reason = error.data as? UnavailableReason
                passUnavailableEvent(
                        isFollowedByForm = false,
                        unavailableReason = (reason ?: UnavailableReason.Error).name,
                        message = error.message.defaultsTo(context, R.string.live_chat_error))
            }
            else -> {
                // During an active chat, the error is shown in the chat, with a default message
                // filled in when it has none.
                if (isActive()) {
                    if (error.message == null) error.message = getString("R.string.live_chat_error")
                    passEvent(error)
                } else {
                    waiting(false)
                    val reason = error.data as? UnavailableReason
                    passUnavailableEvent(
                            isFollowedByForm = false,
                            unavailableReason = (reason ?: UnavailableReason.Error).name,
                            message = error.message.defaultsTo(context, R.string.live_chat_error))
                }
            }
        }
    }

    /**
     * Feature flags are answered by the engine, with the caller's default and data passed along.
     */
    override fun isEnabled(name: String, default: Boolean?, data: Any?): Boolean? {
        return engine.isEnabled(name, default, data)
    }

    /**
     * The mapped notification is sent before any state handling. Unavailable and Ending are
     * handled through runMain, so their UI work happens on the main thread.
     */
    override fun handleState(event: StateEvent?) {
        event ?: return
        Log.v(TAG, "handleState: state = ${event.state}")

        notifications[event.state]?.also { notificationName ->
            chatDelegate?.notify(Notification(notificationName))
        }
        when (event.state) {
            "Created" -> { chatCreated(event.data as? PreChatData) }
            "Started" -> { chatStarted() }
            "Accepted" -> { chatAccepted(event) }
            "In_Queue" -> { chatInQueue(event as? InQueueEvent) }
            "Unavailable" -> { runMain { chatUnavailable(event.data as? UnavailabilityData) } }
            "Ending" -> { runMain { chatEnding(event.data as? PostChatData) } }
            "Chat_Window_Attached_Context" -> {
                // The engine sees the attached context before the base class.
                engine.handleEvent("state", event)
                super.handleState(event)
            }
            "Chat_Window_Loaded" -> {
                // Runs the start deferred by chatCreated once, then clears it so a later reload
                // does not start the chat again.
                onWindowLoaded?.invoke()
                onWindowLoaded = null
                super.handleState(event)
            }
            else -> super.handleState(event)
        }
    }

    /**
     * A positive position updates the queue bar. Position 0 moves to Pending_Acceptance only from
     * In_Queue or Started. Negative positions are ignored.
     */
    private fun chatInQueue(event: InQueueEvent?) {
        event ?: return
        Log.i(TAG, "got queue event position=${event.position}, cancelEnabled=${event.unavailableFormEnabled}")

        when {
            event.position > 0 -> {
                notifyQueuePosition(event)
                passStateEvent(event)
            }
            event.position == 0 -> {
                val chatState = stateStorage.get<String>("StateEvent")
                if (chatState == "In_Queue" || chatState == "Started") {
                    // The queue bar is removed only when the chat was actually queued.
                    if (chatState == "In_Queue") setQueueEnable(false)
                    passStateEvent("Pending_Acceptance")
                    onChatbarDataChanged?.invoke(produceChatbarData())
                }
            }
        }
    }

    /**
     * The queue bar is removed and an accepted message is shown. The chat bar is refreshed with
     * the host only when the data is a Chatter and a callback is set, and it gets a transcript
     * action only when UserChatLogRequest is enabled.
     */
    private fun chatAccepted(event: StateEvent) {
        setQueueEnable(false)
        injectSystemMessage(getBranding("api#prechat#start", getString("R.string.live_chat_accepted")).orEmpty())

        (event.data as? Chatter)?.let { host ->
            onChatbarDataChanged?.also { callback ->
                produceChatbarData(host)?.also { chatBarData ->
                    if (isEnabled("UserChatLogRequest") == true) {
                        chatBarData.onUserTranscript = { handleUserChatTranscriptRequest() }
                    }
                    callback.invoke(chatBarData)
                }
            }
        }
        passStateEvent(event)
    }

    /**
     * Disabling also drops the stored QueueEvent, so onResume will not bring the bar back.
     */
    private fun setQueueEnable(enable: Boolean) {
        if (enable) {
            chatDelegate?.updateCmp("queueBarCmp")
        } else {
            stateStorage.remove("QueueEvent")
            chatDelegate?.removeCmp("queueBarCmp", false)
        }
    }

    /**
     * The branded texts are computed on the incoming event.
     */
    private fun notifyQueuePosition(queueEvent: InQueueEvent) {
        setQueueEnable(true)
        queueEvent.positionBranded = getBranding("api#chat#queue_position", getString("R.string.queue_position"))
        queueEvent.cancelWaitBranded = getBranding("api#chat#unavailable_email", getString("R.string.queue_wait_cancel"))

        // Fetches the event kept under "QueueEvent", with this event as the default, and copies
        // the new position into it. The cancel text is kept only when the queue UI enables
        // cancelling.
        val queueData = stateStorage.get("QueueEvent", queueEvent)
        queueData.position = queueEvent.position
        queueData.cancelWaitBranded = queueEvent.cancelWaitBranded.takeIf {
            configurationRepository.uiConfiguration.queueCmpUIProvider.queueUIConfig.enableCancel
        }
        chatDelegate?.notify(Notification("queue_position", queueData))
        listener?.handleEvent("notification", NotificationEvent(Notification("queue_position", queueData.position)))
    }

    /**
     * With a delegate attached, the prechat form is presented, or the engine starts when there is
     * none. Without a delegate, the same choice waits until the chat window loads.
     */
    private fun chatCreated(preChatData: PreChatData?) {
        Log.v(TAG, "chatCreated: preChatData = $preChatData")
        passStateEvent("Created")
        chatDelegate?.run {
            preChatData?.also { chatForm -> presentForm(chatForm) } ?: engine.start()
            onWindowLoaded = null
        } ?: run { onWindowLoaded = { preChatData?.also { chatForm -> presentForm(chatForm) } ?: engine.start() } }
    }

    /**
     * All steps run on the main thread in order. Posting the requested chat log and enabling input
     * come before the Started state and waiting for acceptance.
     */
    override fun chatStarted(isNewSession: Boolean) {
        Log.d(TAG, ">> chatStarted")
        runMain {
            waiting(false)
            requestChatLog { engine.post(OutgoingStatement(it, scope)) }
            enableChatInput(true, ChatInputData())
            passStateEvent("Started")
            waitAcceptance()
        }
    }

    /* ENDING STAGE */

    private fun chatUnavailable(unavailabilityData: UnavailabilityData?) {
        Log.d(TAG, "event: chatUnavailable")
        var chatForm: UnavailabilityData? = null
        waiting(false)
        clearChatUI()
        val hasForm = unavailabilityData?.chatForm != null
        val unavailableString = getUnavailable(unavailabilityData?.unavailableReason?.name)
        chatDelegate?.notify(Notification("on_chat_end"))
        var isShown = false

        unavailabilityData?.takeIf { hasForm }?.let { chatForm = it }
        chatForm?.let {
            presentForm(it) {
                injectSystemMessage(getBranding("api#chat#ended").orEmpty())
            }
            isShown = true
        }
        if (!isShown) {
            injectSystemMessage(unavailableString)
        }
        // Listeners learn whether a form follows, and get the reason name or Unknown.
        passUnavailableEvent(
            isFollowedByForm = hasForm,
            unavailableReason = unavailabilityData?.unavailableReason?.name ?: UnavailableReason.Unknown.name,
            message = unavailableString
        )
    }

    /**
     * The queue bar, typing indicator and any active form are removed before the base cleanup.
     */
    override fun clearChatUI() {
        setQueueEnable(false)
        chatDelegate?.removeCmp("liveTypingCmp", false)
        activeForm?.also { chatDelegate?.removeFragment(it) }
        super.clearChatUI()
    }

    /**
     * The ended message is skipped while a form listener is pending. A postchat form follows only
     * when data exists, the reason is not App and a form is present. For example, reason App with
     * a form goes straight to Ended.
     */
    private fun chatEnding(postChatData: PostChatData?) {
        Log.d(TAG, "event: chatEnding")

        waiting(false)
        uploader?.stop()
        clearChatUI()
        val (endedMessage, shouldCleanPrevious) = getEndedMessage(postChatData?.endedReason)
        if (endedMessage != null && formListener == null) {
            Log.v(TAG, "chatEnding: injecting message: $endedMessage")
            injectSystemMessage(endedMessage)
        }
        if (shouldCleanPrevious == true) cleanPrevious()
        val isFollowedByForm = postChatData != null && postChatData.endedReason != EndedReason.App && postChatData.chatForm != null

        if (isFollowedByForm) {
            passStateEvent("Ending")
            presentForm(postChatData!!)
        } else {
            handleState(StateEvent("Ended"))
        }
    }

    /**
     * Shows the live typing component while the operator types and removes it otherwise.
     */
    private fun operatorTyping(isTyping: Boolean) {
        Log.d("bold", "event: operatorTyping")
        if (isTyping) {
            chatDelegate?.updateCmp("liveTypingCmp")
        } else {
            chatDelegate?.removeCmp("liveTypingCmp")
        }
    }

    /**
     * When the uploads strip reports idle it is removed and the flag reset, so the next upload
     * shows it again. Activating the queue bar ends the chat.
     */
    private fun handleCmpEvent(event: CmpEvent?) {
        when (event?.cmpType) {
            "uploadsCmp" -> {
                if (event?.state == "idle") {
                    chatDelegate?.removeCmp("uploadsCmp")
                    uploadsStripEnabled = false
                }
            }
            "queueBarCmp" -> {
                if (event?.state == "activated") {
                    endChat()
                }
            }
        }
    }

    /**
     * A returned form is presented like other forms, and an error goes through handleError.
     */
    internal fun handleUserChatTranscriptRequest() =
        engine.userTranscriptRequest(context) { transcriptRequest ->
            transcriptRequest.data?.apply {
                presentForm(this)
            } ?: transcriptRequest.error?.apply {
                handleError(ErrorEvent(this))
            }
        }

    /**
     * On success, the upload element is injected as non-interceptable so the base intercept does
     * not block it again, and then the completion runs. On failure, the error text is prepared
     * before the failure notification is sent.
     */
    private fun handleUploadResults(result: UploadResult, uploadCompletion: ((UploadResult) -> Unit)? = null, element: ChatElement? = null) {
        context.runMain {
            when (val error = result.error) {
                null -> {
                    result.data?.let { chatDelegate?.notify(UploadNotification("upload_end", it)) }
                    result.data?.also { data ->
                        injectElement(UploadChatStatement(data, scope).toElement().apply { interceptable = false })
                    }
                    uploadCompletion?.invoke(result)
                }
                else -> {
                    handleUploadError(error, result, uploadCompletion)
                    result.data?.let { chatDelegate?.notify(UploadNotification("upload_failed", it)) }
                }
            }
        }
    }

    /**
     * Progress 0 marks an upload start and shows the strip once per batch. Any other value is sent
     * as a progress notification to the delegate and the listener.
     */
    private fun handleProgressEvent(uploadInfo: FileUploadInfo, progress: Int) {
        Log.d("uploader", "${uploadInfo.name}: upload progress $progress%")
        context.runMain {
            Log.d(TAG, "got progress event $progress, active uploads = ${uploader?.activeUploads()}")
            val notification = when (progress) {
                0 -> {
                    if (!uploadsStripEnabled) {
                        chatDelegate?.updateCmp("uploadsCmp")
                        uploadsStripEnabled = true
                    }
                    UploadNotification("upload_start", uploadInfo)
                }
                else -> ProgressNotification(uploadInfo, progress)
            }
            chatDelegate?.notify(notification)
            listener?.handleEvent("notification", NotificationEvent(notification))
        }
    }

    /**
     * Descriptions other than "results" and "progress", or missing payloads, are ignored.
     */
    private fun handleUploadEvent(uploadEvent: UploadEvent?) {
        uploadEvent ?: return
        when (uploadEvent.desc) {
            "results" ->
                uploadEvent.results?.let {
                    handleUploadResults(it)
                }
            "progress" ->
                uploadEvent.fileUploadInfo?.let {
                    handleProgressEvent(it, uploadEvent.progress)
                }
        }
    }

    /**
     * A reason of "413" gets the oversize text, "Canceled" leaves the description unchanged, and
     * any other reason gets the general text. For example, file "a.png" failing with 413 gets
     * "a.png: " plus the oversize branding. The completion always runs.
     */
    internal fun handleUploadError(
            error: NRError,
            results: UploadResult,
            uploadCompletion: ((UploadResult) -> Unit)? = null
    ) {
        Log.i("uploader", "got upload error: $this")
        when (error.reason) {
            "413" -> {
                Pair("custom#common#chat_window#send_file_error_message_oversize", "R.string.upload_failure_size_exceeds_limit")
            }
            "Canceled" -> {
                Log.w(TAG, "uploading ${results.data?.name ?: ""} was canceled")
                null to null
            }
            else -> {
                Pair("custom#common#chat_window#send_file_error_message", "R.string.upload_failure_general")
            }
        }.let {
            val (messageBrandingKey, fallback) = it
            if (messageBrandingKey != null && fallback != null) {
                val preamble = results.data?.name?.let { name -> "$name: " } ?: ""
                error.description = "$preamble${getBranding(messageBrandingKey, getString(fallback))}"
            }
        }
        uploadCompletion?.invoke(results)
    }

    /**
     * Input data is configured only when enabling. The idle hint is the stored one, or the
     * send_message branding when none is stored. Sending creates an outgoing statement in this
     * handler's scope.
     */
    override fun enableChatInput(enable: Boolean, cmpData: ChatInputData?) {
        if (enable) {
            cmpData?.apply {
               voiceSettings = configureVoiceSettings(VoiceSupport.SpeechRecognition)
                uploadEnabled = isEnabled("file_upload_ftr") == true
                autocompleteEnabled = false
                typingMonitoringEnabled = true

                // Set hint text
                inputHints.idleHint = stateStorage.get<String>("inputHint") ?:
                    getBranding("api#chat#send_message")

                onSend = { text ->
                    post(OutgoingStatement(text.toString(), StatementScope.BoldScope))
                }
                inputEnabled = true
            }
        }

        // The hint is stored after the base call, so the same text comes back the next time input
        // is enabled.
        super.enableChatInput(enable, cmpData)

        // Save hint text to restore when chat input is enabled again
        cmpData?.inputHints?.idleHint?.also { hintText ->
            stateStorage.add("inputHint", hintText)
        }
    }

}
