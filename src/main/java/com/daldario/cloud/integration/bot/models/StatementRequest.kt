/*
 * Outgoing chat statement that also describes the HTTP request sending it. Fluent setters collect
 * a base URI, conversation id, extra query values and a response callback, and buildUri turns them
 * into a path plus query parameters. Subclasses change the posted key and value through
 * getPostValue and getPostKey. Those request fields are @Transient, so Java serialization and
 * Gson, by default, leave them out.
 */
package com.daldario.cloud.integration.bot.models

import android.net.Uri
import android.util.Log
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.SystemUtil
import com.daldario.cloud.integration.bot.utils.StatementTokenizer
import com.daldario.cloud.integration.core.OutgoingStatement

open class StatementRequest : OutgoingStatement {
    val statement: String get() = text
    @Transient
    var queries: HashMap<String, String> = hashMapOf()
        protected set
    @Transient
    var conversationId: String? = null
        private set
    @Transient
    protected var baseUri: Uri? = null
    @Transient
    open var encodedPath: String = "api/conversation/v1/statement"

    @Transient
    var callback: OnStatementResponse? = null
        private set

    /**
     * Stored in queries. A null argument is ignored, so an earlier entry stays rather than being
     * removed.
     */
    var entities: String?
        get() = queries["entities"]
        private set(value) {
            value?.also { queries["entities"] = it }
        }

    /**
     * Reads as MissingProperty when no referer was set. As with entities, a null argument is
     * ignored.
     */
    private var referer: String?
        get() = queries["referer"] ?: MissingProperty
        set(value) {
            value?.also { queries["referer"] = it }
        }

    fun baseUri(uri: Uri?): StatementRequest {
        baseUri = uri
        return this
    }

    fun entities(entities: String?): StatementRequest {
        this.entities = entities
        return this
    }

    fun referer(referer: String?): StatementRequest {
        this.referer = referer
        return this
    }

    fun statement(statement: String): StatementRequest {
        text = statement
        return this
    }

    fun appendQuery(key: String, value: String): StatementRequest {
        queries[key] = value
        return this
    }

    fun conversationId(conversationId: String): StatementRequest {
        this.conversationId = conversationId
        return this
    }

    fun callback(callback: OnStatementResponse?): StatementRequest {
        this.callback = callback
        return this
    }

    open fun buildUri(): Uri.Builder {
        // clearQuery drops any query already on the base URI, so only values gathered here are
        // sent. Without a base URI the builder starts empty and the result has no scheme or host.
        val uriBuilder = baseUri?.buildUpon()?.clearQuery() ?: Uri.Builder()
        uriBuilder.appendEncodedPath(encodedPath)

        // A blank post value is omitted; otherwise it is the first parameter, ahead of the extra
        // queries.
        getPostValue().takeIf { it.isNotBlank() }?.also {
            uriBuilder.appendQueryParameter(getPostKey(), it)
        }
        queries.forEach {
            uriBuilder.appendQueryParameter(it.key, it.value)
        }
        // Appended after queries, so a query also named "id" yields two id parameters.
        uriBuilder.appendQueryParameter("id", conversationId)
        return uriBuilder
    }

    protected open fun getPostValue(): String = statement

    protected open fun getPostKey(): String = "statement"

    open fun encode(statementTokenizer: StatementTokenizer): StatementRequest {
        // Replaces text in place, so calling encode twice encodes the text twice.
        text = statementTokenizer.encode(text)
        Log.i(TAG, "encodedStatement = $text")
        return this
    }

    constructor() : super()

    constructor(text: String) : this(text, SystemUtil.generateTimestamp())

    constructor(text: String, timestamp: Long) : this(text, timestamp, StatementScope.UnknownScope)

    constructor(text: String, timestamp: Long, scope: StatementScope) : super(text,timestamp, scope)

    constructor(outgoingStatement: OutgoingStatement): super(outgoingStatement.text, outgoingStatement.timestamp, outgoingStatement.scope) {
        // producedBy is copied and, when not null, also sent as the "src" query.
        producedBy = outgoingStatement.producedBy?.also { appendQuery("src", it) }
        sId = outgoingStatement.sId
    }

    /**
     * Copies sId, callback and baseUri but not queries, entities, referer, conversationId or
     * encodedPath, so those must be set again on the copy.
     */
    constructor(statementRequest: StatementRequest): super(statementRequest.text, statementRequest.timestamp, statementRequest.scope) {
        sId = statementRequest.sId
        callback = statementRequest.callback
        baseUri = statementRequest.baseUri
    }

    constructor(base: Uri? = null) : super() {
        baseUri = base
    }
}
