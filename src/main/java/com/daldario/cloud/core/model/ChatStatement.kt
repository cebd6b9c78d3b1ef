package com.daldario.cloud.core.model

import com.daldario.cloud.core.utils.SystemUtil
import com.daldario.cloud.core.utils.log

/**
 * A message of a chat. The class name and the fields text, timestamp, scope and sId are stored in
 * the chat history (ChatStatementAdapter), so they stay as they are.
 */
open class ChatStatement @JvmOverloads constructor(
    open var text: String = "",
    var timestamp: Long = SystemUtil.generateTimestamp(),
    var scope: StatementScope = StatementScope.UnknownScope
) {
    var sId: String = SystemUtil.generateUniqueId()

    /** The statement for logs, with its text shortened. */
    fun log(): String = "${javaClass.simpleName}[$sId]: ${text.log()}"

    companion object {
        /** A new empty statement on each read, since its holders write into it. */
        @JvmStatic
        val empty: ChatStatement
            get() = ChatStatement()
    }
}

/** A message from the chat system itself (not from a person). */
open class SystemStatement @JvmOverloads constructor(
    text: String = "",
    timestamp: Long = SystemUtil.generateTimestamp(),
    scope: StatementScope = StatementScope.UnknownScope
) : ChatStatement(text, timestamp, scope)

/** A system message that is removed from the chat when one of [notifications] is posted. */
open class RemovableSystemStatement @JvmOverloads constructor(
    var notifications: ArrayList<String> = ArrayList(),
    text: String = "",
    scope: StatementScope = StatementScope.UnknownScope,
    timestamp: Long = SystemUtil.generateTimestamp()
) : SystemStatement(text, timestamp, scope)
