package com.daldario.cloud.ui.structure.history

import com.daldario.cloud.ui.structure.elements.ChatElement
import com.daldario.cloud.ui.structure.elements.StorableChatElement

/**
 * The host's hook into a chat's elements: it may take an element over (intercept), keeps the
 * storable ones (onStore, onUpdate, onRemove) and gives them back (onFetch).
 */
interface ChatElementListener {
    /** True when the host shows the element itself, so the chat doesn't. */
    fun intercept(element: ChatElement): Boolean = false

    fun onStore(element: StorableChatElement) {}

    fun onUpdate(id: String, element: StorableChatElement) {}

    fun onRemove(id: String) {}

    /**
     * Asks for the stored elements from index [from] on, in [direction] (-1 older, 1 newer);
     * they come back through the callback.
     */
    fun onFetch(from: Int, direction: Int, callback: HistoryCallback) {}
}

fun interface HistoryCallback {
    fun onReady(from: Int, direction: Int, history: List<StorableChatElement>)
}
