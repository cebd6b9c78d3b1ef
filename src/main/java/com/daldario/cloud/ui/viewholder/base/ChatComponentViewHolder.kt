package com.daldario.cloud.ui.viewholder.base

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A row of the chat list. Rows without an element, such as the loading row, bind with no data.
 */
open class ChatComponentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    open fun bind() {}

    /** Resets the row before its view is reused. */
    open fun clear() {}

    open val isEnabled: Boolean = true
}
