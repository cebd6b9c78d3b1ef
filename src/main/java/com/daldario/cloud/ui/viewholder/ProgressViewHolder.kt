package com.daldario.cloud.ui.viewholder

import android.view.View
import com.daldario.cloud.ui.viewholder.base.ChatComponentViewHolder

/** The loading row of the list, shown while earlier elements load. */
class ProgressViewHolder(view: View) : ChatComponentViewHolder(view) {
    override val isEnabled: Boolean = false
}
