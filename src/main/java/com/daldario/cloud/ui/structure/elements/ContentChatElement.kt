/*
 * A chat element backed by a ChatStatement that also acts as a storable record. Scope, text and
 * timestamp are read from the statement, and the status defaults to -1. Its storage key is the
 * element serialized to JSON by a shared Gson, whose ChatStatementAdapter writes the statement's
 * concrete class name into the key.
 */
package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.SystemUtil
import com.google.gson.GsonBuilder

open class ContentChatElement : ChatElement, StorableChatElement {
    override var scope: StatementScope
        get() = chatStatement.scope
        set(value) {
            chatStatement.scope = value
        }

    /**
     * The JVM getter is renamed so that it does not clash with the getStatus() override below.
     */
    @get:JvmName("status")
    var status: Int = -1

    constructor(type: Int) : super(type) {
        status = -1
    }

    constructor(type: Int, statement: ChatStatement) : super(type, statement) {
        status = -1
    }

    constructor(
        type: Int,
        statement: ChatStatement,
        status: Int = -1
    ) : super(type, statement) {
        this.status = status
    }

    constructor(type: Int, chatElement: ContentChatElement) : this(
        type,
        chatElement.chatStatement,
        chatElement.status
    )

    /**
     * Copies type, timestamp, scope and status from the stored element, but starts with empty
     * content.
     */
    constructor(element: StorableChatElement)
        : this(element.type, ChatStatement("", element.timestamp, element.scope), element.getStatus())

    constructor(
        type: Int,
        content: String,
        scope: StatementScope,
        timestamp: Long,
        status: Int
    ) : this(type, ChatStatement(content, timestamp, scope), status)

    /**
     * Overloads without a timestamp stamp the element with SystemUtil.generateTimestamp() at
     * construction.
     */
    constructor(type: Int, scope: StatementScope) : this(type, "", scope, SystemUtil.generateTimestamp(), -1)

    constructor(type: Int, content: String, scope: StatementScope) : this(type, content, scope, SystemUtil.generateTimestamp(), -1)

    constructor(type: Int, content: String, scope: StatementScope, timestamp: Long) : this(type, content, scope, timestamp, -1)

    /**
     * Rebuilt on every access, so it reflects the element's current fields.
     */
    override val storageKey: ByteArray
        get() = elementGson.toJson(this).toByteArray()

    override fun getStatus(): Int = status

    override val id: String
        get() = eId

    override fun getElemTimestamp(): Long = timestamp()

    override fun getElemContent(): String = content

    override fun getElemScope(): StatementScope {
        return scope
    }

    override fun getElemType(): Int {
        return super.getElemType()
    }

    override var text: String
        get() = this.content
        set(value) {
            this.content = value
        }

    companion object {
        internal val elementGson = GsonBuilder().apply {
            registerTypeHierarchyAdapter(ChatStatement::class.java, ChatStatementAdapter<ChatStatement>())
        }.create()
    }
}
