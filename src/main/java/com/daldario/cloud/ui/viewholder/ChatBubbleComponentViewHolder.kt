package com.daldario.cloud.ui.viewholder

import com.daldario.cloud.core.utils.ViewHolder
import com.daldario.cloud.ui.structure.elements.ChatElement
import com.daldario.cloud.ui.viewholder.base.ChatElementViewHolder
import com.daldario.cloud.ui.viewholder.controllers.UIElementController
import com.daldario.cloud.ui.views.carousel.ElementControlledViewHolder

/**
 * A row built of an element view, which shows the element it is bound to.
 */
class ChatBubbleComponentViewHolder(
    val view: ViewHolder,
    controller: UIElementController
) : ChatElementViewHolder(view.getView(), controller) {

    init {
        (view as? ElementControlledViewHolder)?.elementController = controller
    }

    override fun bind(element: ChatElement, position: Int, lastUnremovablePosition: Int) {
        view.update(element)
    }
}
