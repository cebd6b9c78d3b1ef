/*
 * Builds the chat screen on a ChatFragmentBinding and acts as the ChatDelegate through which the
 * chat's handler drives it. The list is fed by the view model's repository: each new RecordList
 * goes to the adapter, which after the first delivery is notified only of the changed range, and
 * then to the registry of notice listeners. Components are kept in an ordered map by name, so
 * updates that arrive while there is no view are applied in onViewCreated. Notices from the
 * handler reach the Notifiable objects in notifiables, and events from the views are posted to the
 * view model.
 */
package com.daldario.cloud.ui.fragments

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.Spannable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daldario.cloud.core.utils.DispatchContinuation
import com.daldario.cloud.core.utils.Event
import com.daldario.cloud.core.utils.EventListener
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.Notifiable
import com.daldario.cloud.core.utils.Notification
import com.daldario.cloud.core.utils.Notifications
import com.daldario.cloud.integration.bot.models.InputMethod
import com.daldario.cloud.integration.core.ErrorEvent
import com.daldario.cloud.integration.core.StateEvent
import com.daldario.cloud.integration.core.configuration.ChatSettings
import com.daldario.cloud.integration.utils.FileUploadInfo
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.adapter.ChatRecyclerAdapter
import com.daldario.cloud.ui.adapter.ChatRepository
import com.daldario.cloud.ui.components.ChatbarData
import com.daldario.cloud.ui.components.TTSCmp
import com.daldario.cloud.ui.components.TTSCmpData
import com.daldario.cloud.ui.databinding.ChatFragmentBinding
import com.daldario.cloud.ui.structure.CmpEvent
import com.daldario.cloud.ui.structure.ProgressNotification
import com.daldario.cloud.ui.structure.UploadNotification
import com.daldario.cloud.ui.structure.UserInputEvent
import com.daldario.cloud.ui.structure.configuration.ChatBarCmpConfig
import com.daldario.cloud.ui.structure.configuration.ChatUIProvider
import com.daldario.cloud.ui.structure.configuration.ConfigurationRepository
import com.daldario.cloud.ui.structure.elements.ChatElement
import com.daldario.cloud.ui.structure.elements.ChatUIElementController
import com.daldario.cloud.ui.structure.elements.ElementControllerFactory
import com.daldario.cloud.ui.structure.handlers.ChatDelegate
import com.daldario.cloud.ui.structure.handlers.ChatHandler
import com.daldario.cloud.ui.structure.handlers.ChatUIHandler
import com.daldario.cloud.ui.structure.handlers.ComponentType
import com.daldario.cloud.ui.utils.RecordList
import com.daldario.cloud.ui.views.ChatInputView
import com.daldario.cloud.ui.views.ChatScrollDownView
import com.daldario.cloud.ui.views.QueueViewImp
import com.daldario.cloud.ui.views.ScrollableView
import com.daldario.cloud.ui.views.autocomplete.AutocompleteListener
import com.daldario.cloud.ui.views.autocomplete.ChatAutocompleteView
import com.daldario.cloud.ui.views.autocomplete.ChatInputData

/**
 * The chat screen: the list of the chat's elements, the input bar (from the chat's ChatInputUIProvider,
 * with its suggestions and uploads), and the components its handler
 * updates and removes by name (loading, input, chat bar, queue strip, uploads line, typing line). It tells the
 * handler of its states (Chat_Window_Created, Chat_Window_Attached_Context, Chat_Window_Loaded),
 * passes the handler's notices on to the components and elements that listen for them, and passes
 * the screen's events back to the handler.
 */
class ChatFragment : BoundFragment<ChatFragmentBinding>(), ChatDelegate, DispatchContinuation {

    /** The handler of the chat shown, given by the SDK's entry. */
    var chatHandler: ChatHandler? = null

    /** The host's listener, held here because the handler holds it softly. */
    internal var hostListener: EventListener? = null

    /**
     * Created on first use and scoped to this fragment's store through ViewModelProvider(this), so
     * it lasts through configuration changes as long as this fragment does.
     */
    private val chatViewModel: ChatViewModel by lazy { getViewModel(ChatViewModel::class.java) }
    /**
     * Set in onViewCreated and dropped in onDestroyView along with the list it feeds.
     */
    private var listAdapter: ChatRecyclerAdapter? = null
    private var scrollDownView: ChatScrollDownView? = null
    /**
     * Built the first time QueueBarCmp is applied and kept while only hidden, so a later apply
     * reuses it; dropped on a full removal or in onDestroyView.
     */
    private var queueView: QueueViewImp? = null
    /**
     * Added to notifiables when the queue is built and unregistered on a full removal of the queue
     * or in onDestroyView.
     */
    private var queueNotifier: Notifiable? = null
    /**
     * Exists only after VoiceConversationCmp has been applied with TTSCmpData; unlike the views,
     * it is kept through onDestroyView.
     */
    private var voiceConversation: TTSCmp? = null
    /**
     * onDestroyView reads it, so it relies on onViewCreated having run first.
     */
    private lateinit var input: ChatInputView

    /** The system's file picker; the file picked is uploaded by the chat's handler. */
    private val filePicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { upload(it) } }

    /** The components shown, with their last data. */
    private val components = linkedMapOf<String, Any?>()
    /**
     * Receivers of notify: Notifiable list elements, the uploads notifier, and the notifiers of
     * the queue strip and the read-out.
     */
    private val notifiables = mutableListOf<Notifiable>()

    override val canDelegate: Boolean
        get() = isAdded && !isRemoving

    /**
     * Each read builds a new provider over this fragment's store, so the view models it gives
     * share that store with chatViewModel.
     */
    override val viewModelProvider: Pair<ViewModelProvider, LifecycleOwner>
        get() = ViewModelProvider(this) to this

    override fun <VM : ViewModel> getViewModel(vmClass: Class<VM>): VM = ViewModelProvider(this).get(vmClass)

    override fun onAttach(context: Context) {
        // Runs before onCreate reports any state, so the delegate is set before the handler hears
        // of the window; a handler that is not a ChatUIHandler gets no delegate.
        super.onAttach(context)
        (chatHandler as? ChatUIHandler)?.setChatDelegate(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reported before any view exists; the second state carries the context as its data.
        passState("Chat_Window_Created")
        passState("Chat_Window_Attached_Context", requireContext())
    }

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?) =
        ChatFragmentBinding.inflate(inflater, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // stackFromEnd lays items out from the bottom, so a list shorter than its area sits at the
        // bottom of it.
        val layoutManager = LinearLayoutManager(requireContext()).apply { stackFromEnd = true }
        // Each element's controller uses its scope's configuration, or defaults from a new
        // ChatSettings and this context when the view model has none; its text lookups fall back
        // to the fallback and then to the id, so with no handler onProvide("x", null) returns "x".
        val adapter = ChatRecyclerAdapter(ElementControllerFactory { scope ->
            ChatUIElementController(
                chatViewModel.scopeConfiguration(scope) ?: ConfigurationRepository(ChatSettings(), ChatUIProvider(requireContext())),
                onHandleEvent = { chatViewModel.postEvent(it) },
                onProvide = { id, fallback -> chatHandler?.provide(id, fallback) ?: fallback ?: id }
            )
        })
        listAdapter = adapter
        binding.chatList.layoutManager = layoutManager
        binding.chatList.adapter = adapter
        scrollDownView = ChatScrollDownView(binding.chatScrollDown, layoutManager, object : ScrollableView {
            override fun scrollToEnd() {
                // The itemCount check keeps an empty list from being scrolled to position -1.
                if (adapter.itemCount > 0) binding.chatList.scrollToPosition(adapter.itemCount - 1)
            }
        })
        binding.chatList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Every scroll goes to the scroll-down view first, whether or not it reaches the
                // top.
                scrollDownView?.onScrolled(recyclerView, dx, dy)
                // Scrolled up to the top: the elements before the first one shown are asked for.
                if (dy < 0 && !recyclerView.canScrollVertically(-1)) chatViewModel.chatRepository?.run { loadPrecedingChatData() }
            }
        })
        // With no handler, or no configuration for its scope, the input bar comes from a default
        // ChatUIProvider.
        val uiProvider = chatHandler?.let { chatViewModel.scopeConfiguration(it.scope) }?.uiConfiguration ?: ChatUIProvider(requireContext())
        // The factory's view must be a ChatInputView or the cast throws ClassCastException; only a
        // ChatAutocompleteView also gets the suggestion listener and upload action set below.
        input = uiProvider.chatInputUIProvider.overrideFactory.create(requireContext()) as ChatInputView
        input.id = R.id.chat_input
        binding.chatInputBar.addView(input)
        // A null error means speech is under way and is posted as voice input in progress.
        input.onSpeech = { error ->
            chatViewModel.postEvent(error?.let { ErrorEvent(it) } ?: inputEvent(InputMethod.Voice, UserInputEvent.InputInProgress))
        }
        // true posts InputInProgress and false posts InputStopped, both as manually typed input.
        input.onTyping = { typing ->
            chatViewModel.postEvent(inputEvent(InputMethod.ManuallyTyped, if (typing) UserInputEvent.InputInProgress else UserInputEvent.InputStopped))
        }
        (input as? ChatAutocompleteView)?.apply {
            // A suggestion chosen is sent as the question, as an autocompleted one.
            setListener(object : AutocompleteListener {
                override fun onSelection(selected: Spannable) {
                    // Posted before send() is called, so the event marks the input method as
                    // autocomplete.
                    chatViewModel.postEvent(inputEvent(InputMethod.Autocomplete, UserInputEvent.InputInProgress))
                    send()
                }

                override fun onError(error: NRError) = chatViewModel.postEvent(ErrorEvent(error))
            })
            // Any file type may be picked; the result goes to upload.
            onUpload = { filePicker.launch("*/*") }
        }
        // With no repository yet, nothing is observed for this view.
        chatViewModel.chatRepository?.let { observe(it) }
        // Applies every component already stored, in the order each was first added, because
        // updateCmp only stores data while there is no view.
        components.keys.toList().forEach { applyCmp(it) }
        // Reported only after the list, the input and the stored components are in place.
        passState("Chat_Window_Loaded")
    }

    /** The handler hears onResume only after it heard onPause: the first display is no resumption. */
    private var handlerPaused = false

    override fun onResume() {
        super.onResume()
        if (handlerPaused) chatHandler?.onResume()
        handlerPaused = false
    }

    override fun onPause() {
        chatHandler?.onPause()
        handlerPaused = true
        super.onPause()
    }

    override fun onDestroyView() {
        scrollDownView?.destruct()
        input.clear()
        unregister(queueNotifier)
        queueView = null
        listAdapter = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // The handler is destroyed only when the chat leaves for good, through this fragment's
        // removal or its activity finishing; a destroy for a configuration change keeps it.
        if (isRemoving || activity?.isFinishing == true) chatHandler?.destruct()
        super.onDestroy()
    }

    /**
     * The handler's scope is set only when there is a handler; otherwise the event keeps its
     * default scope.
     */
    private fun inputEvent(method: InputMethod, status: Int) =
        UserInputEvent(method, status).apply { chatHandler?.let { scope = it.scope } }

    /** Uploads the picked file under its name, with its type and content. */
    private fun upload(uri: Uri) {
        val resolver = requireContext().contentResolver
        // The name is the provider's display name, else the URI's last path segment, else the
        // whole URI string; a URI whose path ends in 42 with no display name gives 42.
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: uri.toString()
        // The whole file is read into memory; if the stream cannot be opened, nothing is uploaded.
        val content = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return
        // The size passed is the count of bytes actually read, and a missing type becomes
        // application/octet-stream.
        chatHandler?.uploadFile(FileUploadInfo(name, resolver.getType(uri) ?: "application/octet-stream", content.size, content))
    }

    private fun passState(state: String, data: Any? = null) {
        // With no handler, the state is dropped.
        chatHandler?.let { it.handleEvent("state", StateEvent(state, it.scope, data)) }
    }

    // region the list

    private fun observe(repository: ChatRepository) {
        // first belongs to this observer, so it is true only for the first delivery to this view;
        // a new view registers a new observer and starts over.
        var first = true
        // Tied to the view's lifecycle, so deliveries stop when the view is destroyed.
        repository.liveChatData.observe(viewLifecycleOwner) { elements ->
            listAdapter?.show(elements, first)
            // What arrives is read out, when reading is active; what the list held at first is not.
            elements.lastActionRecord?.takeIf { !first && it.action == "put" }?.record
                ?.forEach { index -> elements.getOrNull(index)?.let { voiceConversation?.read(it) } }
            first = false
            // Listeners are brought in line with each new list after the adapter has been told of
            // it.
            registerNotifiables(elements)
        }
    }

    /** Shows the list's new content; after the first, only the part its last record names changes. */
    private fun ChatRecyclerAdapter.show(elements: RecordList<ChatElement>, whole: Boolean) {
        amend(elements)
        val record = elements.lastActionRecord
        val range = record?.record
        // A put with record 3..4 notifies two items inserted at 3; a null or empty range, an
        // unknown action or the first delivery refreshes the whole list.
        when {
            whole || record == null || range == null || range.isEmpty() -> notifyDataSetChanged()
            record.action == "put" -> notifyItemRangeInserted(range.first, range.count())
            record.action == "update" -> notifyItemRangeChanged(range.first, range.count())
            record.action == "remove" -> notifyItemRangeRemoved(range.first, range.count())
            else -> notifyDataSetChanged()
        }
        // The list jumps to its end on the first delivery or when a put reaches the last element,
        // as a put of 5..5 into six elements does; updates, removes and puts into the middle leave
        // the scroll alone.
        if (record?.action == "put" && range?.last == elements.lastIndex || whole) {
            if (itemCount > 0) binding.chatList.scrollToPosition(itemCount - 1)
        }
    }

    private fun registerNotifiables(elements: List<ChatElement>) {
        // Only ChatElements are checked, so entries that are not ChatElements, such as the uploads
        // notifier, are never dropped here.
        notifiables.removeAll { it is ChatElement && it !in elements }
        // New Notifiable elements are appended; ones already registered are skipped.
        elements.filterIsInstance<Notifiable>().filter { it !in notifiables }.forEach { notifiables.add(it) }
    }

    // endregion

    // region notices

    /** Passes the notice on to those that listen for it; a "removables_update" removes its element. */
    override fun notify(notification: Notification) {
        // The id of the element to remove comes as the notice's data; this notice reaches no
        // listener, and data that is not a String is ignored.
        if (notification.notification == "removables_update") {
            (notification.data as? String)?.let { id -> chatViewModel.chatRepository?.remove(id) }
            return
        }
        // A copy is iterated, so listeners may unregister during handling without breaking the
        // loop; this fragment is passed as the dispatcher.
        notifiables.toList().filter { notification.notification in it.notifications() }
            .forEach { it.onNotify(notification, this) }
    }

    override fun unregister(notifiable: Notifiable?) {
        notifiables.remove(notifiable)
    }

    // endregion

    // region components

    override fun updateCmp(cmpType: String, cmpData: Any?) {
        // Null data keeps the last data, so updateCmp(InputCmp, null) after earlier data shows the
        // bar with that earlier data; a first null still records the name.
        components[cmpType] = cmpData ?: components[cmpType]
        // Without a view the data is only stored, for onViewCreated to apply.
        if (view != null) applyCmp(cmpType)
    }

    override fun removeCmp(cmpType: String, onlyHide: Boolean) {
        // The entry goes even without a view, so a later onViewCreated will not show this
        // component again.
        components.remove(cmpType)
        // The read-out does not depend on the view, so it is cleared before the view check.
        if (cmpType == VoiceConversationCmp) {
            voiceConversation?.clear()
            voiceConversation = null
            return
        }
        if (view == null) return
        when (cmpType) {
            ComponentType.LoadingCmp -> binding.chatLoading.visibility = View.GONE
            ComponentType.InputCmp -> binding.chatInputBar.visibility = View.GONE
            ComponentType.ChatbarCmp -> binding.chatBar.visibility = View.GONE
            ComponentType.LiveTypingCmp -> binding.chatTyping.visibility = View.GONE
            ComponentType.UploadsCmp -> {
                // The upload list is emptied and its notifier unregistered, so notices stop
                // changing the hidden line until UploadsCmp is applied again.
                unregister(uploadsNotifier)
                uploads.clear()
                binding.chatUploads.visibility = View.GONE
            }
            // Does nothing if the queue was never built; with onlyHide, the queue is kept for the
            // next apply to reuse.
            ComponentType.QueueBarCmp -> queueView?.let { queue ->
                binding.chatStrip.visibility = View.GONE
                if (!onlyHide) {
                    unregister(queueNotifier)
                    binding.chatStrip.removeAllViews()
                    queueView = null
                }
            }
            else -> Log.w(TAG, "removeCmp: no component $cmpType")
        }
    }

    private fun applyCmp(cmpType: String) {
        // ChatbarCmp and VoiceConversationCmp do nothing unless their data has the expected type;
        // the other components are shown even with no data.
        val data = components[cmpType]
        when (cmpType) {
            ComponentType.LoadingCmp -> binding.chatLoading.visibility = View.VISIBLE
            ComponentType.InputCmp -> {
                binding.chatInputBar.visibility = View.VISIBLE
                (data as? ChatInputData)?.let { input.update(it) }
            }
            ComponentType.ChatbarCmp -> (data as? ChatbarData)?.let {
                binding.chatBar.update(it)
                // The bar's configuration is applied after its data and before it is shown.
                ChatBarCmpConfig(requireContext())(binding.chatBar)
                binding.chatBar.visibility = View.VISIBLE
            }
            ComponentType.LiveTypingCmp -> binding.chatTyping.visibility = View.VISIBLE
            ComponentType.UploadsCmp -> {
                // The check is needed because applyCmp runs on every update and again in
                // onViewCreated.
                if (uploadsNotifier !in notifiables) notifiables.add(uploadsNotifier)
                binding.chatUploads.visibility = View.VISIBLE
            }
            ComponentType.QueueBarCmp -> {
                // Built once: building adds the queue's strip container to chatStrip and registers
                // its notifier.
                val queue = queueView ?: QueueViewImp(requireContext()).also { queue ->
                    queue.eventListener = { _, event: Event -> chatViewModel.postEvent(event) }
                    queue.noticeDispatcher = this
                    binding.chatStrip.addView(queue.stripContainer)
                    queueNotifier = queue.getNotifier().also { notifiables.add(it) }
                    queueView = queue
                }
                queue.locateOnTop()
                binding.chatStrip.visibility = View.VISIBLE
            }
            VoiceConversationCmp -> (data as? TTSCmpData)?.let {
                // createTTSCmp may return null, and then nothing is kept, so the next update tries
                // again.
                val readOut = voiceConversation ?: TTSCmp.createTTSCmp(it)?.also { cmp ->
                    cmp.noticeDispatcher = this
                    cmp.getNotifier()?.let { notifier -> notifiables.add(notifier) }
                    voiceConversation = cmp
                }
                // Every update, including the one that created the read-out, passes the data on.
                readOut?.update(it)
            }
            else -> Log.w(TAG, "updateCmp: no component $cmpType")
        }
    }

    /** The files being uploaded, with how much of each is sent. */
    private val uploads = linkedMapOf<FileUploadInfo, Int>()

    /** Shows each upload's progress; when the last one ends or fails, the uploads line tells its handler it is idle. */
    private val uploadsNotifier = object : Notifiable {
        override fun notifications() = arrayListOf(Notifications.UploadStart, Notifications.UploadProgress, Notifications.UploadEnd, Notifications.UploadFailed)

        override fun onNotify(notification: Notification, dispatcher: DispatchContinuation) {
            // Notices that are not UploadNotification are ignored.
            val upload = (notification as? UploadNotification)?.uploadInfo ?: return
            when (notification.notification) {
                // Start sets 0 and progress sets the notice's value, which must then be a
                // ProgressNotification; an end and a failure both remove the file.
                Notifications.UploadStart -> uploads[upload] = 0
                Notifications.UploadProgress -> uploads[upload] = (notification as ProgressNotification).progress
                else -> uploads.remove(upload)
            }
            // Rebuilt from all uploads, one line each in insertion order, only while a view
            // exists; two files at 0 and 40 give two lines from upload_progress_display.
            if (view != null) binding.chatUploads.text = uploads.entries.joinToString("\n") { (file, progress) ->
                getString(R.string.upload_progress_display, file.name, progress)
            }
            // Posted after any notice that leaves the map empty, including an end or failure of
            // the only upload.
            if (uploads.isEmpty()) chatViewModel.postEvent(CmpEvent(ComponentType.UploadsCmp, CmpEvent.Idle))
        }
    }

    // endregion

    // region forms

    override fun showDialog(fragment: DialogFragment): Boolean {
        // Returns false when not attached, so the caller knows the dialog was not shown.
        if (!isAdded) return false
        fragment.show(childFragmentManager, fragment.javaClass.simpleName)
        return true
    }

    /** Shows the fragment over the chat's list; it leaves by the back stack. */
    override fun showFragment(fragment: Fragment, add: Boolean, anim: Array<Int?>?): Boolean {
        // chat_content is looked up in this fragment's view, so without a view there is no
        // container.
        if (view == null) return false
        childFragmentManager.beginTransaction().apply {
            if (add) add(R.id.chat_content, fragment) else replace(R.id.chat_content, fragment)
        }.addToBackStack(null).commit()
        return true
    }

    override fun removeFragment(fragment: Fragment) {
        // Skipped once state is saved, since a commit then throws IllegalStateException; a
        // fragment that is not added is left alone.
        if (fragment.isAdded && !childFragmentManager.isStateSaved) childFragmentManager.beginTransaction().remove(fragment).commit()
    }

    // endregion

    companion object {
        private const val TAG = "ChatFragment"
        /** The read-out of what arrives, while the user speaks to the chat. */
        private const val VoiceConversationCmp = "VoiceConversation"

        /** The screen of the handler's chat. */
        @JvmStatic
        fun newInstance(handler: ChatHandler?) = ChatFragment().apply { chatHandler = handler }
    }
}
