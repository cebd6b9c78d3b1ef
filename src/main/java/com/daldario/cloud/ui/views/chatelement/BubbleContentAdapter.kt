package com.daldario.cloud.ui.views.chatelement

import android.text.Spanned
import android.view.View
import com.daldario.cloud.ui.views.adapters.BubbleContentUIAdapter
import com.daldario.cloud.ui.views.adapters.ExtendedBubbleContentUIAdapter
import com.daldario.cloud.ui.views.adapters.ReadmoreAdapter

/**
 * The view of a message bubble: its text and time.
 */
interface BubbleContentAdapter : BubbleContentUIAdapter {
    fun setText(text: Spanned)
    fun setTime(timestamp: Long)
    fun getView(): View
}

/**
 * A bubble view that also shows the delivery status of its message
 * (see [com.daldario.cloud.ui.views.StatusIconConfig]).
 */
interface ExtendedBubbleContentAdapter : BubbleContentAdapter, ExtendedBubbleContentUIAdapter, ReadmoreAdapter {
    fun setStatus(status: Int)
}
