package com.daldario.cloud.ui.structure.handlers

import com.daldario.cloud.ui.structure.elements.ChatElement

/**
 * What the feedback dialogue needs of its chat: the element handling, and removing the elements it
 * no longer needs.
 */
interface FeedbackElementHandler : ChatElementHandler {
    fun removeElements(predicate: (ChatElement) -> Boolean) {}
}
