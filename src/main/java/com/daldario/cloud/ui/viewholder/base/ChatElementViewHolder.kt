package com.daldario.cloud.ui.viewholder.base

import android.view.View
import com.daldario.cloud.ui.structure.elements.ChatElement
import com.daldario.cloud.ui.viewholder.controllers.UIElementController

/**
 * A row that shows a chat element, with the controller of the element's chat scope.
 */
abstract class ChatElementViewHolder(view: View?, val controller: UIElementController) :
    ChatComponentViewHolder(requireNotNull(view) { "A chat element row needs a view" }) {

    /**
     * @param lastUnremovablePosition the position of the list's last element that stays, or -1
     */
    abstract fun bind(element: ChatElement, position: Int, lastUnremovablePosition: Int)
}
