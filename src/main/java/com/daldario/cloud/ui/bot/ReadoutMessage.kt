package com.daldario.cloud.ui.bot

import com.daldario.cloud.core.utils.TextTagHandler
import com.daldario.cloud.ui.structure.elements.ChatElement

/**
 * What the read-out says of a chat element: a prefix, when there is one, and the element's text
 * without its markup, each on a line of its own.
 */
open class ReadoutMessage(chatElement: ChatElement? = null) {
    open var body: String? = chatElement?.let { TextTagHandler.getSpannedHtml(it.content)?.toString()?.trim() }
    open var prefix: String? = null

    open fun isEmpty(): Boolean = body.isNullOrBlank()

    open fun toReadout(): String = listOfNotNull(prefix, body).joinToString("\n")
}
