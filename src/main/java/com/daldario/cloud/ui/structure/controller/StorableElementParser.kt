package com.daldario.cloud.ui.structure.controller

import com.daldario.cloud.ui.structure.elements.StorableChatElement

/** Turns a chat's stored elements into one value, such as the text of a chat log. */
interface StorableElementParser<T> {
    fun parse(elements: List<StorableChatElement>): T
}
