/*
 * Incoming bot element whose options, article id, text and feedback data all live on its
 * ChatStatement when that is a StatementResponse. Each accessor casts the statement. With any
 * other statement type, reads fall back to an empty string, a fresh empty ResponseOptionsHandler
 * or null, and writes are dropped. The option queries delegate to the handler, and
 * hasOptions(kind) maps a kind string onto one of those queries.
 */
package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.integration.bot.models.FeedbackMeta
import com.daldario.cloud.integration.bot.models.QuickOption
import com.daldario.cloud.integration.bot.models.ResponseOptionsHandler
import com.daldario.cloud.integration.bot.models.StatementResponse

open class OptionsChatElement:IncomingChatElement, IncomingElementModel {
    constructor(type: Int = IncomingElement): super(type, StatementScope.NanoBotScope)
    constructor(type: Int = IncomingElement, statement: ChatStatement): super(type, statement)
    @JvmOverloads
    constructor(type: Int = IncomingElement, timestamp: Long, content: String, scope: StatementScope, articleId: String = "0", persistentOptions: List<QuickOption>? = null, quickOptions: List<QuickOption>? = null): super(type, StatementResponse(content, timestamp, scope)) {
        optionsHandler = ResponseOptionsHandler().withQuickOptions(quickOptions).withPersistentOptions(persistentOptions)
        this.articleId = articleId
    }
    /**
     * Takes the other element's type and its statement object.
     */
    constructor(element: ContentChatElement): this(element.elementType(), element.chatStatement)

    protected val statementResponse: StatementResponse? @Suppress("SAFE_CAST_WITH_NULLABLE_UPPER_BOUND") get() = chatStatement as? StatementResponse
    var articleId: String
        get() = (chatStatement as? StatementResponse)?.articleId ?: ""
        set(value) {
            (chatStatement as? StatementResponse)?.articleId = value
        }
    /**
     * Without a StatementResponse, each read returns a new handler, so calls such as
     * persistInlineOptions act on an object that is not kept.
     */
    private var optionsHandler: ResponseOptionsHandler
        get() = statementResponse?.optionsHandler ?: ResponseOptionsHandler()
        set(value) {
            statementResponse?.optionsHandler = value
        }
    var statement: String?
            get() = statementResponse?.statement
            set(value) {statementResponse?.statement = value}

    override fun getElemType(): Int = elementType()
    override fun getElemPersistentOptions(): List<QuickOption>? = getPersistentOptions()
    override fun getElemArticleId(): String? = articleId
    /**
     * Reports the feedback type from the response's feedbackMeta, or null when either is missing.
     */
    override fun getElemFeedbackValue(): String? = feedbackMeta?.feedbackType
    fun getPersistentOptions(): List<QuickOption>? = optionsHandler.persistentOptions
    fun getQuickOptions(): List<QuickOption>? = optionsHandler.quickOptions
    fun getOptionsKind(): String = optionsHandler.optionsKind

    var feedbackMeta: FeedbackMeta?
        get() = statementResponse?.feedbackMeta
        set(value) {
            statementResponse?.feedbackMeta = value
        }

    fun persistInlineOptions() {
        optionsHandler.persistInlineOptions()
    }

    fun hasQuickOptions(): Boolean = optionsHandler.hasQuickOptions()
    fun hasPersistentOptions(): Boolean = optionsHandler.hasPersistentOptions()
    fun hasInlineOptions(): Boolean = optionsHandler.hasInlineOptions()
    fun hasChannelOptions(): Boolean = optionsHandler.hasChannelOptions()

    /**
     * Example: kind "feedback" with quick options whose first entry has kind "feedback" gives
     * true. "other" checks persistent options, and any unrecognised kind falls back to whether any
     * options exist.
     */
    fun hasOptions(kind: String): Boolean {
        return when (kind) {
            // feedback options are delivered as quick options whose first entry is of kind "feedback"
            "feedback" -> hasQuickOptions() && getQuickOptions()!![0].kind == "feedback"
            "inlineChoice" -> hasInlineOptions()
            "other" -> hasPersistentOptions()
            "channel" -> hasChannelOptions()
            else -> hasOptions()
        }
    }

    fun hasOptions(): Boolean = optionsHandler.hasOptions()

    fun clearQuickOptions() {
        optionsHandler.withQuickOptions(null)
    }
}
