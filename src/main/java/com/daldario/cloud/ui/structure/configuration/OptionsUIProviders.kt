package com.daldario.cloud.ui.structure.configuration

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.utils.toPx
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.adapter.QuickOptionsAdapter
import com.daldario.cloud.ui.structure.elements.ChatElement
import com.daldario.cloud.ui.structure.elements.IncomingElementModel
import com.daldario.cloud.ui.structure.elements.OptionsChatElement
import com.daldario.cloud.ui.structure.elements.FeedbackElementModel
import com.daldario.cloud.ui.structure.feedback.FeedbackUIAdapter
import com.daldario.cloud.ui.structure.feedback.FeedbackViewDummy
import com.daldario.cloud.ui.viewholder.base.ChatElementViewHolder
import com.daldario.cloud.ui.viewholder.controllers.UIElementController
import com.daldario.cloud.ui.views.adapters.ExtendedBubbleContentUIAdapter

/**
 * The look of the bubble of an answer that has persistent options.
 */
class PersistentOptionsUIProvider : UIProvider<Unit, ExtendedBubbleContentUIAdapter, IncomingElementModel>() {
    override var overrideFactory: Unit = Unit

    var contentStyleConfig: (ExtendedBubbleContentUIAdapter?) -> ExtendedBubbleContentUIAdapter? = { it }
}

/**
 * The quick options shown below an answer: a row of option views, each from the factory's layout,
 * with a channel's icon from getDrawable.
 */
class QuickOptionUIProvider : UIProvider<QuickOptionUIProvider.QuickOptionFactory, Unit, Unit>() {

    interface QuickOptionFactory {
        fun info(): ViewInfo = ViewInfo(R.layout.quick_option_view, R.id.quick_option_text)

        fun create(context: Context, parent: ViewGroup): View = info().inflate(context, parent)

        fun getDrawable(context: Context, channelType: Int): Drawable? = null
    }

    override var overrideFactory: QuickOptionFactory = object : QuickOptionFactory {}

    /** The margin before the first option, and between the others, in pixels. */
    var startMargin: Int = 12.toPx()
    var optionsMargin: Int = 8.toPx()

    @Suppress("FunctionName")
    fun internal_getQuickOptionsViewHolder(context: Context, controller: UIElementController): ChatElementViewHolder =
        QuickOptionsViewHolder(RecyclerView(context), controller, this)

    /** The row of an element's quick options; a choice goes to the controller. */
    private class QuickOptionsViewHolder(
        private val list: RecyclerView,
        controller: UIElementController,
        provider: QuickOptionUIProvider
    ) : ChatElementViewHolder(list, controller) {
        private val adapter = QuickOptionsAdapter(null, ChatStatement(), provider, controller)

        init {
            list.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            list.layoutManager = LinearLayoutManager(list.context, LinearLayoutManager.HORIZONTAL, false)
            list.adapter = adapter
        }

        override fun bind(element: ChatElement, position: Int, lastUnremovablePosition: Int) {
            (element as? OptionsChatElement)?.let { adapter.setItems(it.getQuickOptions(), it.chatStatement) }
        }

        override fun clear() {
            adapter.clear()
        }
    }
}

/**
 * The view of the feedback asked for an answer, by the feedback configuration's type.
 */
class FeedbackUIProvider : UIProvider<FeedbackUIProvider.FeedbackFactory, FeedbackUIAdapter, FeedbackElementModel>() {

    interface FeedbackFactory {
        fun create(context: Context, type: Int): FeedbackUIAdapter = FeedbackViewDummy(context)
    }

    override var overrideFactory: FeedbackFactory = object : FeedbackFactory {}
}
