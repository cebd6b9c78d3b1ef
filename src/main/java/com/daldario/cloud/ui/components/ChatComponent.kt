package com.daldario.cloud.ui.components

import android.view.View
import com.daldario.cloud.core.utils.DispatchContinuation
import com.daldario.cloud.core.utils.Notifiable

/**
 * A part of the chat screen that the handlers update and remove by name. Its notifier, when it has
 * one, receives the notices broadcast through noticeDispatcher.
 */
interface ChatComponent<T> {
    val view: View?
        get() = null

    var noticeDispatcher: DispatchContinuation?

    fun update(data: T) {}

    fun clear() {}

    fun pause() {}

    fun getNotifier(): Notifiable? = null
}
