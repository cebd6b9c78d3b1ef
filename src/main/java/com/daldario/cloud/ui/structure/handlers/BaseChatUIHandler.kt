package com.daldario.cloud.ui.structure.handlers

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.daldario.cloud.accessibility.voice.VoiceRecognition
import com.daldario.cloud.accessibility.voice.engines.textToSpeech.TTSEngine
import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.EventParams
import com.daldario.cloud.core.utils.Event
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.NonnullLazy
import com.daldario.cloud.core.utils.Notification
import com.daldario.cloud.core.utils.getStringResource
import com.daldario.cloud.core.utils.lazyM
import com.daldario.cloud.core.utils.runMain
import com.daldario.cloud.core.utils.weakRef
import com.daldario.cloud.integration.bot.models.InputMethod
import com.daldario.cloud.integration.core.AccountInfo
import com.daldario.cloud.integration.core.ErrorEvent
import com.daldario.cloud.integration.core.NotificationEvent
import com.daldario.cloud.integration.core.OutgoingStatement
import com.daldario.cloud.integration.core.StateEvent
import com.daldario.cloud.integration.core.UserEvent
import com.daldario.cloud.integration.core.configuration.ChatSettings
import com.daldario.cloud.integration.core.configuration.VoiceSettings
import com.daldario.cloud.integration.core.configuration.VoiceSupport
import com.daldario.cloud.integration.core.history.ChatDataRequest
import com.daldario.cloud.ui.adapter.ChatElementRepository
import com.daldario.cloud.ui.adapter.ChatRepository
import com.daldario.cloud.ui.adapter.DatestampRepositoryAdapter
import com.daldario.cloud.ui.bot.ChatTTSParser
import com.daldario.cloud.ui.components.TTSCmpData
import com.daldario.cloud.ui.fragments.ChatViewModel
import com.daldario.cloud.ui.structure.ConfigurationEvent
import com.daldario.cloud.ui.structure.UserInputEvent
import com.daldario.cloud.ui.structure.configuration.ChatUIProvider
import com.daldario.cloud.ui.structure.configuration.ConfigurationRepository
import com.daldario.cloud.ui.structure.configuration.UiConfigurations
import com.daldario.cloud.ui.structure.elements.ChatElement
import com.daldario.cloud.ui.structure.elements.ChatElementFactory
import com.daldario.cloud.ui.structure.elements.ContentChatElement
import com.daldario.cloud.ui.structure.elements.LocalChatElement
import com.daldario.cloud.ui.structure.elements.StorableChatElement
import com.daldario.cloud.ui.structure.elements.SystemChatElement
import com.daldario.cloud.ui.structure.history.ChatElementListener
import com.daldario.cloud.ui.utils.ElementMigration
import com.daldario.cloud.ui.utils.FeaturePermission
import com.daldario.cloud.ui.utils.HistoryMigration
import com.daldario.cloud.ui.utils.PermissionActionEvent
import com.daldario.cloud.ui.views.autocomplete.ChatInputData
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * The constructor passes `this` to queryInterceptionFor and calls the open initUIConfiguration
 * while building configurationRepository. Overrides therefore run before subclass properties are
 * initialized.
 */
@Suppress("LeakingThis")
abstract class BaseChatUIHandler(context: Context) : BaseChatHandler(), ChatUIHandler,
    ChatElementHandler {

    // Coroutine scope for UI work; the inherited `scope` is the chat scope id.
    protected val uiScope: CoroutineScope = MainScope()

    /**
     * Reuses the view model's repository unless it is missing or a DummyRepository; in either case
     * this handler gets its own ChatElementRepository.
     */
    override var chatRepository: ChatRepository by lazyM {
        val repository = chatViewModel?.chatRepository
        if (repository != null && repository !is ChatRepository.DummyRepository)
            repository
        else
            ChatElementRepository()
    }
    /**
     * Resolves to null when there is no supplier or provider. Event observation and pushing this
     * handler's repository into the view model happen only when a lifecycle owner is also present.
     */
    protected val chatViewModel: ChatViewModel? by NonnullLazy {
        viewModelSupplier?.viewModelProvider?.run {
            val (provider, owner) = this
            provider?.get(ChatViewModel::class.java)?.apply {
                owner?.let { lifecycleOwner ->
                    observeEventHandling(lifecycleOwner) { event -> event?.let { this@BaseChatUIHandler.handleEvent(it.type, it) } }
                    chatRepository = this@BaseChatUIHandler.chatRepository
                }
            }
        }
    }

    protected abstract fun updateConfigurations(
        chatSettings: ChatSettings,
        uiProvider: ChatUIProvider?
    )

    protected var activeForm: Fragment? = null

    internal var elementsListener: ChatElementListener? = null

    internal var ttsEngine: TTSEngine by lazyM {
        createTtsEngine(context)
    }

    protected var stateStorage = StateStorage()

    /**
     * Yields null once the weakly held delegate is collected, and also while it reports
     * canDelegate as false.
     */
    var chatDelegate: ChatDelegate?
        get() = wChatDelegate?.get()?.run { if (canDelegate) this else null }
        @JvmName("chatDelegate")
        protected set(value) { wChatDelegate = value?.weakRef()
        }

    /**
     * Held weakly so the handler never keeps the delegate alive. destructUI clears it explicitly.
     */
    private var wChatDelegate: WeakReference<ChatDelegate>? = null

    /**
     * The delegate doubles as the view model source.
     */
    protected val viewModelSupplier: ViewModelSupplier?
        get() = wChatDelegate?.get()

    protected var context: Context?
        get() = wContext?.get()
        @JvmName("context")
        set(value) { wContext = value?.weakRef() }

    /**
     * Held weakly for the same reason. A "Chat_Window_Attached_Context" state replaces it.
     */
    private var wContext: WeakReference<Context>? = context.weakRef()

    private var ttsParser = ChatTTSParser(context)
    protected var inputSource: InputMethod = InputMethod.None
    private var updateTTSCmp: ((key: String, value: Any) -> Unit)? = null
    var voiceSettings = VoiceSettings(VoiceSupport.None)

    override val configurationRepository: ConfigurationRepository<*> =
        initConfigurationRepository<ChatSettings>(context)

    protected var queryInterception: ((ChatElement) -> Boolean)? = queryInterceptionFor(this)


    protected open fun initUIConfiguration(context: Context) = ChatUIProvider(context)
    protected fun <T : ChatSettings> initConfigurationRepository(context: Context) =
        ConfigurationRepository(initChatSettings<T>(), initUIConfiguration(context))

    /**
     * The UI is updated with the stored configuration and the listener gets it
     * ([passConfigurationEvent]) before the engine is created.
     */
    protected open fun wrapupConfigurationChange() {
        updateConfigurationOnUI()
        passConfigurationEvent()
        engine.create()
    }
    /**
     * The scope configuration is stored on every call. The datestamp adapter is installed only
     * when "DatestampDisplay" is enabled, and it needs the live chat data to be non-null or the
     * `!!` throws. It runs on the main thread, where the view model is observed, whichever thread
     * the configuration comes in on.
     */
    protected fun updateConfigurationOnUI(): Unit = runMain {
        chatViewModel?.storeScopeConfiguration(scope, configurationRepository)
        configurationRepository.safeUiConfiguration?.let { uiConfigs ->
            if (uiConfigs.isEnabled("DatestampDisplay") == true) {
                chatViewModel?.chatRepository?.apply {
                    repositoryAdapter = DatestampRepositoryAdapter(
                        datestampFormatter(uiConfigs.datestampUIProvider.uiConfig.datestampFormatFactory),
                        chatViewModel?.chatRepository?.liveChatData!!
                    )
                }
            }
        }
    }

    /**
     * Callback in handling of [ConfigurationEvent] from the {@link [ChatDelegate]}
     * in {@link [BaseChatUIHandler.handleEvent]}.
     * Invokes {@link [processConfiguration]}.
     *
     * @param settings the new settings chunk to update configurations with.
     */
    protected open fun handleConfiguration(settings: ChatSettings) {
        processConfiguration(settings, finalize = { wrapupConfigurationChange() })
    }

    /**
     * Applies given chat configuration changes by [updateConfigurations] when the chat is enabled,
     * otherwise calls [onChatDisabled].
     *
     * @param settings the update of settings.
     * @param uiProvider (optional) UI provider passed to [updateConfigurations].
     * @param finalize (optional) called when configurations update has finished.
     */
    protected fun processConfiguration(
        settings: ChatSettings, uiProvider: ChatUIProvider? = null, finalize: (() -> Unit)? = null) {
        // A null `enabled` counts as disabled and reports a ServiceDisabled error. finalize runs
        // only after updateConfigurations on the enabled path.
        if (settings.enabled == true) {
            updateConfigurations(settings, uiProvider)
            finalize?.invoke()
        } else {
            onChatDisabled()
        }
    }

    /**
     * Reports a "ServiceDisabled" configuration error through [handleEvent].
     */
    protected open fun onChatDisabled() {
        handleEvent(
            "error", ErrorEvent(
                NRError(
                    "configuration_error",
                    "ServiceDisabled", "Conversation is disabled"
                )
            )
        )
    }

    /**
     * Passes the current configurations to the listener as a [ConfigurationEvent].
     * Configurations returned through its callback are processed by [processConfiguration] and
     * shown on the UI; the chat is not created again.
     */
    protected open fun passConfigurationEvent() {
        this.listener?.handleEvent(
            "configurations",
            ConfigurationEvent(
                configurationRepository.chatSettings,
                configurationRepository.uiConfiguration,
                scope) { settings: ChatSettings, uiConfig: ChatUIProvider ->
                    processConfiguration(settings, uiConfig) { updateConfigurationOnUI() }
            })
    }

    /**
     * Returns the translation of [key] from [configurationRepository]'s chat settings,
     * or [fallback] when not found.
     */
    open fun getBranding(key: String, fallback: String? = null): String? = configurationRepository.chatSettings.translate(key, fallback)
            .also { Log.i("BaseChatUIHandler", "getBranding: branding[" + key + "] = " + it) }

    override fun handleEvent(name: String, event: Event) {
        when (event) {
            is UserEvent -> handleUserAction(event)
            is NotificationEvent -> chatDelegate?.notify(event.notification)
            is ConfigurationEvent -> handleConfiguration(event.chatSettings)
            is StateEvent -> handleState(event)
            else -> super.handleEvent(name, event)
        }
    }


    /**
     * Process internal tasks related to [StateEvent].
     *
     * Events not handled here are passed to the listener.
     *
     * In case [event] is null, it is ignored and not forwarded to upper layers.
     */
    protected open fun handleState(event: StateEvent?) {
        // A null event is dropped and never reaches the listener.
        if (event == null) return
        when (event.state) {
            "Ended" -> {
                chatDelegate?.let { runMain(it, uiScope, handleStateEndedAction) }
                // The event is stamped with this handler's scope before it is passed on.
                event.scope = scope
                passStateEvent(event)
            }
            "Chat_Window_Created" -> updateConfigurationOnUI()
            "Chat_Window_Attached_Context" -> (event.data as? Context)?.let { wContext = it.weakRef() }
            "Chat_Window_Loaded" -> {
                restoreElements()
                requestChatData(ChatDataRequest.RequestReason.InitialRequest)
                listener?.handleEvent("state", event)
            }
            else -> listener?.handleEvent("state", event)
        }
    }

    /**
     * Shows the elements the host's element listener stored, older above newer, above those
     * already shown. The stored elements are first migrated to the current scheme, each
     * replacement handed back through onUpdate.
     */
    private fun restoreElements() {
        val host = elementsListener ?: return
        HistoryMigration.start(object : ElementMigration, ChatElementListener by host {
            override fun onReplace(from: Int, migration: Map<String, StorableChatElement>) =
                migration.forEach { (id, element) -> host.onUpdate(id, element) }

            override fun onDone() = host.onFetch(0, -1) { _, _, history ->
                runMain(this@BaseChatUIHandler, uiScope) {
                    if (!paused) chatRepository.addAll(0, history.sortedBy { it.timestamp }.map { ChatElementFactory.create(it) })
                }
            }
        })
    }

    /** The history request handed to the chat's ChatDataProducer and not answered yet. */
    private var chatDataRequest: ChatDataRequest? = null

    /**
     * Asks the chat's ChatDataProducer for the history before the elements shown; while a request
     * runs, another is canceled as busy. The response, given at once or through
     * onChatDataResponse, goes to the engine's listener's onHistoryMessages; when it says there is
     * more, the repository's loadPrecedingChatData asks again.
     */
    protected fun requestChatData(reason: ChatDataRequest.RequestReason): ChatDataRequest = ChatDataRequest(reason).apply {
        if (chatDataRequest != null) {
            requestStatus = ChatDataRequest.RequestStatus.CanceledBusy
            return@apply
        }
        requestStatus = ChatDataRequest.RequestStatus.CanLoad
        chatDataRequest = this
        val producer = getChatDataProducer().also { it.onChatDataResponse = ::showChatData }
        if (!producer.produceChatData(this)) chatDataRequest = null
        else if (response != null) showChatData(this)
    }

    private fun showChatData(request: ChatDataRequest): Unit = runMain(this, uiScope) {
        if (request !== chatDataRequest) return@runMain
        chatDataRequest = null
        if (paused) {
            request.requestStatus = ChatDataRequest.RequestStatus.CanceledInactive
            return@runMain
        }
        val response = request.response ?: return@runMain
        chatRepository.loadPrecedingChatData =
            if (response.hasMore) { { requestChatData(ChatDataRequest.RequestReason.UserRequest) } } else { {} }
        @Suppress("DEPRECATION")
        engine.chatListener?.onHistoryMessages(response.statements, response.hasMore)
    }

    /**
     * Handle any [UserEvent] interaction.
     * Not passed to the upper layers.
     */
    protected open fun handleUserAction(event: UserEvent) {
        if (event is UserInputEvent)
            handleActionInput(event)
        else
            deactivateVoice()
    }

    /**
     * Called when user leaves voice input.
     * Resets the input source and requests voice to stop.
     */
    protected fun deactivateVoice() {
        inputSource = InputMethod.None
        chatDelegate?.notify(Notification("voice_stop_request"))
    }

    /**
     * Adds the event's input method to the input source and passes the active
     * input method to the TTS component.
     */
    protected open fun handleActionInput(event: UserInputEvent) {
        if (event.input != InputMethod.None)
            // Input methods accumulate with `+`. A None input leaves the source untouched, and
            // only deactivateVoice resets it.
            inputSource = inputSource + event.input

        // SourceChanged reports None to the TTS component, but the accumulated inputSource is kept.
        val source = if (event.status != UserInputEvent.SourceChanged) inputSource else InputMethod.None

        // This is a no-op until enableTTS has set updateTTSCmp, which happens only with
        // enableVocToVoc.
        updateTTSCmp?.invoke("Active", source)
    }

    /**
     * @param delegate Sets up chatDelegate for purposes of the ChatElementHandler
     */
    override fun setChatDelegate(delegate: ChatDelegate) {
        chatDelegate = delegate
    }

    /**
     * When set, it receives chat elements including their updates and removals.
     */
    override fun setChatElementListener(listener: ChatElementListener?) {
        elementsListener = listener
    }

    /**
     * Clearing UI actions for [destruct]: removes the voice component
     * and releases the chatDelegate reference.
     */
    private fun destructUI() {
        // The voice component must be removed before the delegate reference is cleared, because
        // chatDelegate reads null afterwards.
        chatDelegate?.removeCmp("VoiceConversation", true)
        wChatDelegate?.clear()
    }

    /**
     * Removes the UI components through [ChatDelegate] and releases
     * the handler's resources.
     */
    override fun destruct() {
        // The base teardown runs first. uiScope is cancelled last, and a cancelled MainScope
        // starts no new coroutines, so UI actions posted after destruct do not run.
        super.destruct()
        destructUI()
        chatViewModel?.removeScopeConfiguration(scope)
        chatViewModel?.releaseRepository()
        stateStorage.clear()
        chatStarted = false
        wContext?.clear()
        elementsListener = null
        uiScope.cancel()
    }

    /**
     * Passes the "Preparing" state.
     */
    override fun startChat(accountInfo: AccountInfo) {
        passStateEvent("Preparing")
    }

    /**
     * Updates configurations on UI and passes the TTS parser to the voice component.
     */
    override fun onResume() {
        // Configuration is refreshed and the parser re-sent before the base resume runs.
        updateConfigurationOnUI()
        updateTTSCmp?.invoke("parser", ttsParser)
        super.onResume()
    }

    fun getString(name: String, vararg formatArgs: String): String {
        return context?.run {
            // There are three fallbacks. With no context the result is `name`. A missing resource
            // without arguments gives `name`. A missing resource with arguments joins them, so
            // ("title", "a", "b") gives "title: a b".
            if (formatArgs.isEmpty()) getStringResource(name)?.toString() ?: name else getStringResource(name, *formatArgs) ?: "$name: ${formatArgs.joinToString(" ")}"
        } ?: name
    }

    /**
     * Passes the event to the tracking dispatcher, when available.
     */
    open fun trackEvent(eventParams: EventParams?) {
        eventParams?.let { trackingDispatcher?.trackEvent(it) }
    }

    protected open fun enableTTS() {
        if (voiceSettings.enableVocToVoc) {
            // Each call wraps the key/value pair in a fresh TTSCmpData for "VoiceConversation".
            // "Active" values are also recorded as "inputSource" in stateStorage. The parser is
            // sent once right away.
            updateTTSCmp = { key: String, value: Any ->
                if (key == "Active") stateStorage.add("inputSource", value)
                chatDelegate?.apply {
                    TTSCmpData(ttsEngine).apply { updateData = key to value }.run {
                        updateCmp("VoiceConversation", this)
                    }
                }
                Unit
            }.apply { invoke("parser", ttsParser) }
        }
    }

    /**
     * When speech is available, loads the configured voice settings (or defaults)
     * and applies [desiredSupport] when it is supported.
     *
     * @return the current voice settings.
     */
    protected fun configureVoiceSettings(desiredSupport: VoiceSupport): VoiceSettings {
        // Without speech availability, the previous voiceSettings are returned unchanged.
        if (context?.let { VoiceRecognition.isSpeechAvailable(it) } == true) {
            // Empty configured settings fall back to the "VoiceSupport" feature default, and then
            // to None.
            val settings = configurationRepository.chatSettings.voiceSettings.takeUnless { it.isEmpty }?.clone() as? VoiceSettings
                ?: VoiceSettings(UiConfigurations.FeaturesDefaults.getDefault("VoiceSupport") as VoiceSupport? ?: VoiceSupport.None)
            // desiredSupport is applied only when the settings' support already contains it;
            // otherwise the configured support stays.
            if (settings.voiceSupport?.contains(desiredSupport) == true) {
                settings.voiceSupport = desiredSupport
            }
            voiceSettings = settings
        }
        return voiceSettings
    }

    /**
     * Enables/disables the chat input on the main thread. Speech input without the microphone's
     * permission waits for the host: its true turns speech on, else the input stays without it.
     *
     * @param enable Enables/disables text input for the whole chat
     */
    protected open fun enableChatInput(enable: Boolean = true, cmpData: ChatInputData? = null) {
        val microphone = FeaturePermission.SpeechRecognition
        val speech = cmpData?.voiceSettings?.takeIf { enable && it.speechEnabled && !isGranted(microphone) }
        if (cmpData != null && speech != null) {
            cmpData.voiceSettings = null
            passEvent(PermissionActionEvent(microphone) { granted ->
                if (granted) runMain(this, uiScope, enableChatInputAction(true, this, cmpData.apply { voiceSettings = speech }))
            })
        }
        runMain(this, uiScope, enableChatInputAction(enable, this, cmpData))
    }

    private fun isGranted(feature: FeaturePermission) =
        context?.let { ContextCompat.checkSelfPermission(it, feature.permission) } == PackageManager.PERMISSION_GRANTED

    /**
     * Removes elements matching [cleanPreviousFilter] from the repository,
     * unless the handler is paused.
     */
    protected fun cleanPrevious() {
        // While paused, nothing is removed; the request is dropped, not deferred.
        if (!paused) {
            runMain(this, uiScope) { chatRepository.remove(cleanPreviousFilter) }
        }
    }

    /**
     * Sets [message] as not interceptable and injects it into the message list.
     */
    override fun postAccepted(message: ChatStatement) {
        // Marking the element not interceptable makes shouldIntercept return false for it.
        ChatElement.toElement(message).apply { interceptable = false }.run {
            injectElement(this)
        }
    }

    /**
     * Injects a system message element.
     *
     * @param message system message text
     */
    protected fun injectSystemMessage(message: String) {
        injectElement(SystemChatElement(message, scope))
    }

    /**
     * Only a non-null result from the base call is posted, as a full injection rather than
     * store-only.
     */
    override fun injectElement(element: ChatElement, preInject: (() -> Unit)?) =
        super.injectElement(element, preInject)?.also { injectElement(it, false) }

    /**
     * Converts [statements] to elements, skips intercepted ones and injects the rest.
     *
     * @param processInjectables (optional) replaces the elements list before injection
     * @param injectWith (optional) used for injecting the elements
     */
    protected fun injectElements(
        statements: List<ChatStatement>,
        processInjectables: ((List<ChatElement>) -> List<ChatElement>)? = null,
        injectWith: ((List<ChatElement>) -> Unit)? = null) {
        // While paused, all statements are dropped.
        if (paused) return
        val resultElements = mutableListOf<ChatElement>().apply {
        statements.forEach { statement ->
            ChatElement.toElement(statement).also {
                // This calls the base intercept, not this class's queryInterception override. Kept
                // elements get status 1.
                if (!super.intercept(it)) {
                    it.status = 1
                    add(it)
                }
            }
        }}.toMutableList()
        // When given, processInjectables' result fully replaces the list, so it may add, drop or
        // reorder elements.
        val injectables = processInjectables?.invoke(resultElements) ?: resultElements
        runMain(this, uiScope, injectElementsAction(injectWith, injectables, this))
    }

    /**
     * Both conditions must hold: the element is interceptable and a listener exists and returns
     * true. With no listener the result is false.
     */
    internal fun shouldIntercept(element: ChatElement) =
        (element.interceptable && (elementsListener?.intercept(element) == true))

    // Asks queryInterception whether the element should be intercepted
    override fun intercept(element: ChatElement) = queryInterception?.invoke(element) ?: false

    /**
     * Injects or, when [storeOnly] is true, only stores the element,
     * unless the handler is paused.
     */
    private fun injectElement(element: ChatElement, storeOnly: Boolean) {
        // While paused, the element is neither stored nor injected.
        if (!paused) {
            runMain(this, uiScope, injectElementAction(element, storeOnly, this))
        }
    }

    /**
     * Updates the element [id] with a local outgoing statement of the given status.
     */
    protected fun updateStatus(id: String, content: String, timestamp: Long, status: Int) {
        Log.v("BaseChatUIHandler", "updateStatus: [updateId:${id}]: [statementStatus:$status}]")
        val element = LocalChatElement(0,
            OutgoingStatement(content, timestamp, scope).apply { sId = id }, status)
        updateElement(id, element)
    }

    /**
     * Sets [status] on [chatElement] and updates it on the repository.
     */
    override fun updateStatus(chatElement: ContentChatElement, status: Int) {
        Log.v("BaseChatUIHandler", "updateStatus: with element [updateId:${chatElement.eId}]: [statementStatus:$status}]")
        val updateId = chatElement.id
        chatElement.status = status
        updateElement(updateId, chatElement)
    }

    override fun updateElement(id: String, chatElement: ChatElement?) {
        if (!paused) runMain(this, uiScope, updateElementAction(id, chatElement, this))
    }

    override fun updateWithStatement(id: String, chatStatement: ChatStatement) {
        if (!paused) runMain(this, uiScope) {
            val element = ChatElement.toElement(chatStatement)
            Log.v("BaseChatUIHandler", "updateWithStatement: [elementId:${element.eId}]: $element}")
            // When set reports failure, the element is injected as new instead. The listener hears
            // onUpdate only after a successful set of a storable element that is storage-ready.
            chatRepository.set(id, element).also {
                if (!it) {
                    Log.w("BaseChatUIHandler", "chatRepository.updateElement: failed")
                    injectElement(element)
                }
                else elementsListener?.apply {
                    if (element.isStorageReady())
                        onUpdate(element.id, element)
                }
            }
        }
    }

    /**
     * Variant of [ChatElementHandler.updateElement] that takes a statement.
     */
    protected fun updateElement(id: String, statement: ChatStatement? = null) {
        // A null statement passes a null element on to updateElement.
        updateElement(id, statement?.run { ChatElement.toElement(this) })
    }

    /**
     * Removes the element with [id] from the repository and notifies the elements listener.
     */
    protected fun removeElement(id: String) {
        if (!paused) runMain(this, uiScope) {
            // onRemove is sent whatever remove returns.
            chatRepository.remove(id).also {
                elementsListener?.onRemove(id)
            }
        }
    }

    /**
     * Stores [element] without injecting it.
     */
    override fun storeElement(element: ChatElement) {
        injectElement(element, true)
    }
}
