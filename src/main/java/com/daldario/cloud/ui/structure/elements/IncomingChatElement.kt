package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.StatementScope

/**
 * An element the other side of the chat sent: a bot's answer or an agent's message (type 2 unless
 * given).
 */
open class IncomingChatElement : ContentChatElement, IncomingElementModel {
    constructor(type: Int, scope: StatementScope) : super(type, scope)

    constructor(type: Int = ChatElement.IncomingElement, statement: ChatStatement) : super(type, statement)

    override fun getElemType(): Int = elementType()
}
