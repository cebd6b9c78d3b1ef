package com.daldario.cloud.ui.views

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.daldario.cloud.core.utils.DispatchContinuation
import com.daldario.cloud.core.utils.Event
import com.daldario.cloud.ui.components.ChatComponent

/**
 * A strip shown over the chat list; its events go to eventListener as (name, event).
 */
abstract class StripView<V : ViewGroup, D> : ChatComponent<D> {
    lateinit var stripContainer: V

    var eventListener: ((String, Event) -> Unit)? = null

    override var noticeDispatcher: DispatchContinuation? = null

    override val view: View?
        get() = stripContainer

    fun layoutGravity(gravity: Int) {
        (stripContainer.layoutParams as? FrameLayout.LayoutParams)?.gravity = gravity
    }
}
