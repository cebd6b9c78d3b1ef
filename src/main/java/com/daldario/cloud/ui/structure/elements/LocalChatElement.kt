/*
 * Outgoing chat element built either from an existing ChatStatement or from raw content. Raw
 * content is wrapped in an OutgoingStatement, with a generated timestamp, unknown scope and status
 * -1 as defaults.
 */
package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.SystemUtil
import com.daldario.cloud.integration.core.OutgoingStatement

open class LocalChatElement : ContentChatElement, OutgoingElementModel {
    constructor() : super(OutgoingElement)

    constructor(type: Int) : super(type)

    constructor(type: Int = OutgoingElement, statement: ChatStatement, status: Int = -1) : super(type, statement, status)

    /**
     * JvmOverloads gives Java callers one overload per trailing default.
     */
    @JvmOverloads
    constructor(
            content: String,
            scope: StatementScope = StatementScope.UnknownScope,
            timestamp: Long = SystemUtil.generateTimestamp(),
            status: Int = -1,
            elementType: Int = OutgoingElement
    ) : this(elementType, OutgoingStatement(content, timestamp, scope), status)

    /**
     * Settles the getElemType clash between ContentChatElement and OutgoingElementModel in favour
     * of the superclass.
     */
    override fun getElemType(): Int = super<ContentChatElement>.getElemType()
}
