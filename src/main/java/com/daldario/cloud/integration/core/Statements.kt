/*
 * Splits ChatStatement by direction into outgoing and incoming. Each constructor stamps the time
 * of construction unless a timestamp is given, and the scope defaults to UnknownScope.
 */
package com.daldario.cloud.integration.core

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.SystemUtil

/** A message the user sends; [producedBy] names what produced it (typing, voice, an option). */
open class OutgoingStatement @JvmOverloads constructor(
    text: String = "",
    timestamp: Long = SystemUtil.generateTimestamp(),
    scope: StatementScope = StatementScope.UnknownScope
) : ChatStatement(text, timestamp, scope) {
    /**
     * Null unless set after construction or through the three-argument constructor.
     */
    var producedBy: String? = null

    /**
     * Takes a fresh timestamp, then records producedBy.
     */
    constructor(text: String, scope: StatementScope, producedBy: String? = null) :
            this(text, SystemUtil.generateTimestamp(), scope) {
        this.producedBy = producedBy
    }
}

/** A message the user receives. */
open class IncomingStatement @JvmOverloads constructor(
    text: String = "",
    timestamp: Long = SystemUtil.generateTimestamp(),
    scope: StatementScope = StatementScope.UnknownScope
) : ChatStatement(text, timestamp, scope) {
    constructor(text: String, scope: StatementScope) : this(text, SystemUtil.generateTimestamp(), scope)
}
