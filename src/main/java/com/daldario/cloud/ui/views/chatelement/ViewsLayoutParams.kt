/*
 * Creates fresh ConstraintLayout parameters for the three stacked parts of a chat element. The
 * bubble is pinned to the parent's top. The items list sits between the bubble view and the
 * options view. The options view sits below the extended bubble view and is pinned to the parent's
 * bottom. Each call returns a new object, so callers can change it without affecting other views.
 * The constraints refer to the ids chat_element_bubble_view, chat_element_options_view and
 * chat_element_extended_bubble_view, which must be siblings in the same ConstraintLayout for them
 * to resolve.
 */
package com.daldario.cloud.ui.views.chatelement

import androidx.constraintlayout.widget.ConstraintLayout

import com.daldario.cloud.core.utils.toPx
import com.daldario.cloud.ui.R

internal object ViewsLayoutParams {

    /**
     * Main layout cell for the message.
     */
    fun getBubbleDefaultLayoutParams(): ConstraintLayout.LayoutParams {
        val layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
        layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
        layoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
        layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        // A bias of 0 places the view at the start side; it only has a visible effect when the
        // view ends up narrower than the parent.
        layoutParams.horizontalBias = 0.0f
        return layoutParams
    }

    /**
     * Layout cell for the list of elements that a message can entail,
     * placed between the bubble and the options view.
     */
    fun getItemsDefaultLayoutParams(): ConstraintLayout.LayoutParams {
        val layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.topToBottom = R.id.chat_element_bubble_view
        layoutParams.bottomToTop = R.id.chat_element_options_view
        layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
        layoutParams.topMargin = 8.toPx()
        // With the options view gone, no bottom margin is added below the items list.
        layoutParams.goneBottomMargin = 0
        return layoutParams
    }

    /**
     * Layout cell for the options view, placed below the extended bubble.
     */
    fun getOptionsDefaultLayoutParams(): ConstraintLayout.LayoutParams {
        val layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.topToBottom = R.id.chat_element_extended_bubble_view
        layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
        layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        layoutParams.topMargin = 3.toPx()
        // Gone margins are zero, so a hidden extended bubble or parent target adds no space.
        layoutParams.goneTopMargin = 0
        layoutParams.goneBottomMargin = 0
        return layoutParams
    }
}
