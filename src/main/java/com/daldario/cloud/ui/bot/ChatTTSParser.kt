package com.daldario.cloud.ui.bot

import android.content.Context
import com.daldario.cloud.core.model.Parser
import com.daldario.cloud.ui.structure.elements.CarouselChatElement
import com.daldario.cloud.ui.structure.elements.ChatElement
import com.daldario.cloud.ui.structure.elements.IncomingElementModel

/**
 * What the read-out says of a chat element: the text of what the other side sent, without its
 * markup (a carousel's items too); nothing for the user's own elements.
 */
class ChatTTSParser(@Suppress("UNUSED_PARAMETER") context: Context) : Parser<Any, ReadoutMessage> {
    override fun parse(input: Any): ReadoutMessage? =
        (input as? ChatElement)?.takeIf { it is IncomingElementModel }
            ?.let { if (it is CarouselChatElement) CarouselReadoutMessage(it) else ReadoutMessage(it) }
}
