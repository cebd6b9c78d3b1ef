package com.daldario.cloud.ui.views.carousel

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.daldario.cloud.core.utils.ViewHolder
import com.daldario.cloud.integration.bot.models.QuickOption
import com.daldario.cloud.integration.core.IncomingElementEvent
import com.daldario.cloud.ui.structure.elements.CarouselChatElement
import com.daldario.cloud.ui.views.OptionActionListener
import com.daldario.cloud.ui.views.chatelement.ChatElementView

/** The view of a carousel element. */
interface CarouselViewHolder : ViewHolder

/**
 * A carousel: its bubble, then its items. An option picked in an item goes to the listener set, or
 * else, as an "option_selection", to the element's controller.
 */
open class CarouselView(context: Context) : ChatElementView(context), CarouselViewHolder {
    private var element: CarouselChatElement? = null
    private var optionListener: OptionActionListener? = null

    private val selectionListener = object : OptionActionListener {
        override fun onSelected(option: QuickOption, position: Int) {
            optionListener?.onSelected(option, position)
                ?: elementController?.handleEvent("user_action", IncomingElementEvent(element?.chatStatement, "option_selection", option))
        }
    }

    override fun update(data: Any?) {
        element = data as? CarouselChatElement
        (findViewById<View>(ItemsId) as? CarouselItemsView)?.setOptionActionListener(selectionListener)
        super.update(data)
    }

    /** The cells of a carousel's parts. */
    object ViewsLayoutParams {
        fun getInfoDefaultLayoutParams() = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun setCarouselItemOptionListener(carouselOptionsListener: OptionActionListener?): CarouselViewHolder {
        optionListener = carouselOptionsListener
        return this
    }
}
