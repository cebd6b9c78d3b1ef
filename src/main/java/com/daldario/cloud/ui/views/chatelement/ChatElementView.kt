package com.daldario.cloud.ui.views.chatelement

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.daldario.cloud.core.utils.ViewHolder
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.structure.elements.ContentChatElement
import com.daldario.cloud.ui.viewholder.controllers.UIElementController
import com.daldario.cloud.ui.views.carousel.CarouselView
import com.daldario.cloud.ui.views.carousel.ElementControlledViewHolder

/**
 * Something that gives the view of a chat element, and may change its display once built.
 */
interface ChatElementComponentHolder : ViewHolder {
    fun getChatElementView(): View?

    fun customizeDisplay(view: ChatElementView): ChatElementComponentHolder = view
}

/**
 * The view of a chat element: the views of its parts (bubble, items, options), each with the holder
 * that shows the element in it, placed in the cells of [ViewsLayoutParams].
 */
open class ChatElementView(context: Context) : ConstraintLayout(context), ChatElementComponentHolder, ElementControlledViewHolder {

    private val holders = mutableListOf<ViewHolder>()

    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    override var elementController: UIElementController? = null
        set(value) {
            field = value
            holders.forEach { (it as? ElementControlledViewHolder)?.elementController = value }
        }

    /** Puts the holder's view in the cell of the id, and lets the holder show this view's elements. */
    fun addHolder(holder: ViewHolder, id: Int, layoutParams: LayoutParams) {
        holder.getView()?.let { part ->
            part.id = id
            (part.parent as? ViewGroup)?.removeView(part)
            addView(part, layoutParams)
        }
        (holder as? ElementControlledViewHolder)?.elementController = elementController
        holders.add(holder)
    }

    override fun getView(): View = this

    override fun getChatElementView(): View = this

    override fun update(data: Any?) {
        holders.forEach { it.update(data) }
    }

    /**
     * Collects the holders of an element view's parts, then builds the view with them.
     */
    abstract class Builder(private val bubbleId: Int) : ChatElementComponentHolder {
        class HolderInfo(val id: Int, var holder: ViewHolder?)

        val holders = mutableListOf<HolderInfo>()
        private var chatElementView: ChatElementView? = null

        protected fun put(id: Int, holder: ViewHolder) {
            holders.removeAll { it.id == id }
            holders.add(HolderInfo(id, holder))
        }

        fun bubbleView(holder: ViewHolder) = put(bubbleId, holder)

        protected abstract fun createView(context: Context): ChatElementView

        /** Creates the element view that the holders are applied to. */
        fun prepareHolders(context: Context) {
            chatElementView = createView(context)
        }

        fun applyHolder(view: ChatElementView, holder: ViewHolder, id: Int, data: ContentChatElement?) {
            val params = when (id) {
                R.id.chat_element_bubble_view, R.id.chat_element_extended_bubble_view -> ViewsLayoutParams.getBubbleDefaultLayoutParams()
                R.id.chat_element_options_view -> ViewsLayoutParams.getOptionsDefaultLayoutParams()
                else -> ViewsLayoutParams.getItemsDefaultLayoutParams()
            }
            view.addHolder(holder, id, params)
            data?.let { holder.update(it) }
        }

        override fun getChatElementView(): View? = chatElementView

        override fun getView(): View? = chatElementView

        override fun update(data: Any?) {
            chatElementView?.update(data)
        }
    }

    /** An incoming message: one extended bubble, and its persistent options below it. */
    class IncomingBuilder : Builder(R.id.chat_element_extended_bubble_view) {
        fun optionsView(holder: ViewHolder) = put(R.id.chat_element_options_view, holder)

        override fun createView(context: Context) = ChatElementView(context)
    }

    /** A carousel: its bubble, then its items. */
    class CarouselBuilder : Builder(R.id.chat_element_bubble_view) {
        fun carouselItemsView(holder: ViewHolder) = put(ItemsId, holder)

        override fun createView(context: Context): ChatElementView = CarouselView(context)
    }

    companion object {
        /** The cell of an element's items, between its bubble and its options. */
        @JvmField
        val ItemsId = View.generateViewId()
    }
}
