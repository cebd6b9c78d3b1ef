package com.daldario.cloud.ui.views.carousel

import com.daldario.cloud.core.utils.ViewHolder
import com.daldario.cloud.ui.viewholder.controllers.UIElementController

/**
 * A view holder styled by the controller of its element's chat.
 */
interface ElementControlledViewHolder : ViewHolder {
    var elementController: UIElementController?
}
