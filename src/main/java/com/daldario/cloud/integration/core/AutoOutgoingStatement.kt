package com.daldario.cloud.integration.core

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.StatementScope

/**
 * This class used to submit clients statements to backend.
 * Just set text, create instance of this class and pass it into [ChatEngine.postMessage]
 */
class AutoOutgoingStatement(
    text: String,
    timestamp: Long,
    scope: StatementScope = StatementScope.UnknownScope
) :
    OutgoingStatement(text, timestamp, scope) {
    /**
     * Copies text, timestamp and scope, then keeps the source sId so the statement keeps its
     * identity.
     */
    constructor(statement: ChatStatement) : this(statement.text, statement.timestamp, statement.scope) {
        this.sId = statement.sId
    }
}
