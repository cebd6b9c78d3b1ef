/*
 * Holds the chat rows in one list and creates a view holder for each row from the type and scope
 * that the row's view type value encodes. The scope picks a controller from the factory, and that
 * controller's UI provider creates the holder. A shared placeholder element can be put into that
 * same list and taken out again by updateLoading. For the row at loadingPosition, getItemViewType
 * gives loadingElementType instead of the element's own value. amend swaps in a whole new list but
 * makes no notify call.
 */
package com.daldario.cloud.ui.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.ui.structure.elements.ChatElement
import com.daldario.cloud.ui.structure.elements.ElementControllerFactory
import com.daldario.cloud.ui.structure.feedback.FeedbackViewHolder
import com.daldario.cloud.ui.viewholder.DatestampHeaderViewHolder
import com.daldario.cloud.ui.viewholder.base.ChatComponentViewHolder
import com.daldario.cloud.ui.viewholder.base.ChatElementViewHolder
import com.daldario.cloud.ui.viewholder.controllers.UIElementController

/**
 * Adapter implementation for the chat view with extended functionality and custom view holders.
 */
open class ChatViewAdapter : RecyclerView.Adapter<ChatComponentViewHolder> {

    /**
     * The result keeps the given order. Any given element equal to a held one is dropped, even if
     * it appears more than once. Duplicates among the given elements that aren't held stay as they
     * are.
     */
    companion object {
        /**
         * Returns the given elements that are not yet held by the adapter.
         */
        fun ChatViewAdapter.diffFromElements(elements: List<ChatElement>): List<ChatElement> {
            return mutableListOf<ChatElement>().apply {
                addAll(elements)
                removeAll(chatElements)
            }
        }
    }

    /**
     * produceController dereferences this with !!, so it must be set before any view holder is
     * created.
     */
    protected var elementControllerFactory: ElementControllerFactory?

    /**
     * Loading item
     */
    internal val loadingElementType = 1111
    /**
     * These are the rows in display order, and while loading they include loadingElement.
     */
    protected var chatElements: MutableList<ChatElement> = mutableListOf()
    /**
     * This is read once while the adapter is being built, before either constructor body fills
     * chatElements, so it is 0 and updateLoading inserts at the top by default.
     */
    private val insertionPos = chatElements.size
    /**
     * Shows waiting item.
     */
    var loading: Boolean = false
        /**
         * Only updateLoading changes this value.
         */
        private set
    /**
     * A value of -1 means no loading row is recorded.
     */
    private var loadingPosition = -1
    private val TAG = ChatViewAdapter::class.simpleName
    /**
     * Every loading row uses this one instance. Its eId is fixed to the string form of
     * loadingElementType and ignores writes, so updateLoading can recognize it.
     */
    private val loadingElement: ChatElement = object : ChatElement(ChatElement.UndefinedElement, StatementScope.UnknownScope) {
        override var eId: String
            get() = loadingElementType.toString()
            set(_) {}
    }

    /**
     * This copies the element list of the other adapter into a new list of its own, but takes no
     * loading state from it.
     */
    constructor(adapter: ChatViewAdapter, factory: ElementControllerFactory?) : super() {
        chatElements.addAll(adapter.chatElements)
        elementControllerFactory = factory
    }

    constructor(controllerFactory: ElementControllerFactory) : super() {
        elementControllerFactory = controllerFactory
    }

    /**
     * Clears any running animation so it doesn't carry over into the view's next use.
     */
    override fun onViewDetachedFromWindow(holder: ChatComponentViewHolder) {
        holder.itemView.clearAnimation()
    }

    /**
     * Also lets the holder release whatever it kept from its last bind before the holder is
     * reused.
     */
    override fun onViewRecycled(holder: ChatComponentViewHolder) {
        holder.itemView.clearAnimation()
        holder.clear()
    }

    private fun toScope(viewType: Int): StatementScope {
        return ChatElement.valueToScope(viewType)
    }

    /**
     * The controller depends only on the scope that is decoded from the view type.
     */
    protected fun produceController(viewType: Int): UIElementController {
        return elementControllerFactory!!.produceController(toScope(viewType))
    }

    /**
     * The loading type is passed through unchanged because elementValue doesn't produce it, and
     * every other value is decoded into a ChatElement type constant.
     */
    protected fun parseViewType(viewType: Int): Int {
        return if (viewType == loadingElementType) viewType else ChatElement.valueToType(viewType)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatComponentViewHolder {
        val parsedViewType = parseViewType(viewType)
        // The controller comes from the raw view type for every branch, the loading row included.
        val controller = produceController(viewType)
        val provider = controller.elementUIProvider
        return when {
            parsedViewType == ChatElement.OutgoingElement -> {
                provider.outgoingUIProvider.internal_getOutgoingViewHolder(parent.context, controller)
            }

            parsedViewType == ChatElement.UploadElement -> {
                provider.uploadUIProvider.internal_getOutgoingViewHolder(parent.context, controller)
            }

            // Both system message types share one provider, which gets the parsed type to tell them apart.
            parsedViewType == ChatElement.RemovableSystemMessageElement || parsedViewType == ChatElement.SystemMessageElement ->
                provider.systemUIProvider.internal_getSystemViewHolder(parent.context, parsedViewType, controller)

            parsedViewType == ChatElement.IncomingElement -> {
                provider.incomingUIProvider.internal_getIncomingViewHolder(parent.context, controller)
            }

            parsedViewType == ChatElement.CarouselElement -> {
                provider.incomingUIProvider.internal_getIncomingCarouselViewHolder(parent.context, controller)
            }

            parsedViewType == ChatElement.QuickOptionsElement -> {
                provider.incomingUIProvider.quickOptionsUIProvider.internal_getQuickOptionsViewHolder(parent.context, controller)
            }

            // The feedback UI is created by the override factory for the feedback type that the
            // controller's configuration holds.
            parsedViewType == ChatElement.FeedbackElement -> {
                val feedbackAdapter = provider.incomingUIProvider
                    .feedbackUIProvider
                    .overrideFactory
                    .create(parent.context, controller.feedbackConfiguration.type)

                FeedbackViewHolder(feedbackAdapter, controller)
            }

            parsedViewType == ChatElement.DatestampElement -> {
                DatestampHeaderViewHolder(
                    provider.internal_getDatestampUIProvider().overrideFactory.create(parent.context, parent),
                    controller
                )
            }

            // The loading row is a plain inflated layout that comes from the provider's waiting
            // progress info.
            parsedViewType == loadingElementType -> {
                provider.internal_getProgressViewHolder(
                    inflate(
                        layout = provider.overrideFactory.waitingProgressInfo().layoutRes,
                        parent = parent
                    )
                )
            }

            else -> {
                Log.w("ChatRecycler", "onCreateViewHolder: Unknown chat element")
                // For an unknown type, this placeholder holder is created with isEnabled false.
                object : ChatComponentViewHolder(
                    TextView(parent.context).apply {
                        text = "UNKNOWN_ELEMENT_MESSAGE"
                    }
                ) {
                    override val isEnabled: Boolean = false
                }
            }
        }
    }

    protected fun inflate(layout: Int, parent: ViewGroup): View {
        return LayoutInflater.from(parent.context).inflate(layout, parent, false)
    }

    override fun onBindViewHolder(holder: ChatComponentViewHolder, position: Int) {
        // Only element holders get the element, its position and the last unremovable index, while
        // other holders, such as the loading one, are bound with no data.
        if (holder is ChatElementViewHolder)
            holder.bind(chatElements[position], position, getLastUnremovablePosition())
        else
            holder.bind()

    }

    /**
     * Synchronized makes concurrent callers take turns, but the notify calls still have to run on
     * the main thread.
     */
    @Synchronized
    @JvmOverloads
    fun updateLoading(showLoading: Boolean, position: Int = insertionPos) {
        val previousState = loading
        loading = showLoading
        // Only a change from false to true inserts a row, and only a change from true to false
        // with a recorded position removes one, so repeating a value does nothing.
        if (showLoading && !previousState) {
            Log.d(TAG, "adding loadingElement to position $position, loading set to $loading")

            // keep track of later position
            loadingPosition = position
            chatElements.add(position, loadingElement)

            // add loading
            notifyItemInserted(position)
        } else if (!showLoading && previousState && loadingPosition >= 0) {
            Log.v(TAG, "removing loadingElement from position $position, loading set to $loading")
            // The row is removed only if the recorded slot still holds the loading element. After
            // amend replaces the list, nothing is removed, but the position is still reset.
            val pos = loadingPosition.takeIf { chatElements.getOrNull(it)?.eId == loadingElementType.toString() }
            if (pos != null) {
                chatElements.removeAt(pos)
                notifyItemRemoved(loadingPosition)
            }
            loadingPosition = -1
        }
    }

    override fun getItemId(position: Int): Long {
        // The id is the hash of the element's eId, and the position is used when no element or id
        // is found there.
        return chatElements.getOrNull(position)?.eId?.hashCode()?.toLong() ?: position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        // The loading row is found by its recorded position, not by the element that sits there.
        return if (loading && position == loadingPosition) {
            loadingElementType
        } else {
            // elementValue packs the type and the scope that parseViewType and toScope later
            // decode.
            chatElements[position].elementValue()
        }
    }

    override fun getItemCount(): Int {
        // While loading, the loading element is one of chatElements and counts as a row.
        return chatElements.size
    }

    /**
     * This walks backward from the end and returns the index of the last element that isn't
     * removable, or -1. For example, with [A fixed, B removable, C removable], the walk goes C,
     * then B, then A, and nextIndex gives 0.
     */
    private fun getLastUnremovablePosition(): Int {
        return if (itemCount == 0) -1 else
            chatElements.listIterator(chatElements.size).run {
                while (hasPrevious()) {
                    if (!previous().isRemovable())
                        return nextIndex()
                }
                -1
            }
    }


    fun refresh(from: Int) {
        if (chatElements.size > 0) {
            // Starts two rows before from, clamped at 0, and runs to the end: from = 5 starts at
            // 3, and from = 1 starts at 0.
            val start = if (from > 1) from - 2 else 0
            // With 10 rows and from = 5, this rebinds rows 3 to 9, which is a count of 7.
            notifyItemRangeChanged(start, chatElements.size - start)
        }
    }

    /**
     * This replaces the whole list with a copy and returns its size, and the caller must notify.
     * The loading row isn't kept, but loading and loadingPosition stay until updateLoading(false).
     */
    open fun amend(elements: List<ChatElement>): Int {
        chatElements = ArrayList(elements)
        return chatElements.size
    }
}
