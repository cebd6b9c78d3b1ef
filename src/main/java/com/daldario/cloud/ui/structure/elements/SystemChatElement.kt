/*
 * System message element built on LocalChatElement, with SystemMessageElement as its default type.
 * Raw content goes into a plain ChatStatement with a generated timestamp, not into an
 * OutgoingStatement.
 */
package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.SystemUtil

open class SystemChatElement: LocalChatElement, SystemMessageElementModel {
    constructor(type: Int = SystemMessageElement, statement: ChatStatement): super(type, statement)
    constructor(content: String, scope: StatementScope, timestamp:Long = SystemUtil.generateTimestamp()):this(statement = ChatStatement(content, timestamp, scope))
    constructor(): super(SystemMessageElement)
}
