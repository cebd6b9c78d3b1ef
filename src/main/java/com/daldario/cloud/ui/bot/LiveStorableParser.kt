package com.daldario.cloud.ui.bot

import android.text.SpannableString
import android.text.Spanned
import com.daldario.cloud.ui.structure.controller.StorableElementParser
import com.daldario.cloud.ui.structure.elements.ChatElement
import com.daldario.cloud.ui.structure.elements.StorableChatElement

/**
 * The log of an earlier chat, sent to the live agent: the prefix, then one line per stored
 * message with who sent it. With [maxLength] above 0, at most that many characters of the last lines
 * are kept.
 */
class LiveStorableParser(private val prefix: String, private val maxLength: Int = -1) : StorableElementParser<Spanned> {
    override fun parse(elements: List<StorableChatElement>): Spanned {
        val lines = elements.filter { it.text.isNotBlank() }.joinToString("\n") { element ->
            val sender = when (element.type) {
                ChatElement.OutgoingElement -> "Visitor"
                ChatElement.IncomingElement, ChatElement.CarouselElement -> "Bot"
                else -> "System"
            }
            "$sender: ${element.text}"
        }
        val log = if (maxLength > 0 && lines.length > maxLength) lines.takeLast(maxLength) else lines
        return SpannableString(if (log.isEmpty()) "" else prefix + log)
    }
}
