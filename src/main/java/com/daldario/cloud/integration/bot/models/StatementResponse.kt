/*
 * Incoming bot reply holding text, response type, article data, multi-answers, tokens, actions,
 * options and the request that produced it. Gson names apply through @SerializedName. Setting text
 * passes non-blank values through LinkedArticleHandler. After a reply arrives, decode reverses
 * tokenization on its text fields, and isEmpty reports a reply with nothing to show.
 */
package com.daldario.cloud.integration.bot.models

import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.SystemUtil
import com.daldario.cloud.integration.bot.utils.LinkedArticleHandler
import com.daldario.cloud.integration.bot.utils.StatementTokenizer
import com.daldario.cloud.integration.core.IncomingStatement
import com.google.gson.annotations.SerializedName

class StatementResponse : IncomingStatement {
    companion object {
        /**
         * Names for responseType strings. ResponseType is a runtime-retained marker annotation
         * with no members.
         */
        @Retention(AnnotationRetention.RUNTIME)
        annotation class ResponseType

        const val MissingEntities ="missingClientEntities"

        const val ContextDialog ="contextDialog"

        const val MultiChoice ="multichoice"

        const val Carousel ="carousel"

        const val Normal ="normal"

        const val Live ="live"

        const val FeedbackResponse ="feedbackResponse"

        const val Error ="error"
    }
    var responseType: String? = null
    var statement : String? = null
    var error: NRError? = null
    var articleMeta: ArticleMeta? = null

    var articleId: String = BlankArticleId

    /**
     * Accepts the JSON key "multiAnswers" or "items"; when both appear, Gson keeps the one read
     * last.
     */
    @SerializedName(value = "multiAnswers", alternate = ["items"])
    var multiAnswers: ArrayList<MultiAnswerItem> = arrayListOf()

    var feedbackMeta: FeedbackMeta? = null

    /**
     * False when no feedbackMeta is present.
     */
    val feedbackEnabled: Boolean get() = feedbackMeta?.isEnabled ?: false

    var missingEntities: ArrayList<String> = arrayListOf()
    var tokens: Array<NRToken> = emptyArray()

    val actions: ArrayList<NRAction> = arrayListOf()

    var optionsHandler: ResponseOptionsHandler = ResponseOptionsHandler()

    /**
     * Never null: a null list in the handler reads as an empty list.
     */
    val persistentOptions: List<QuickOption> get() = optionsHandler.persistentOptions.orEmpty()

    val quickOptions: List<QuickOption> get() = optionsHandler.quickOptions.orEmpty()

    var statementRequest: StatementRequest? = null

    fun statementRequest(request: StatementRequest): StatementResponse {
        statementRequest = request
        return this
    }

    override var text: String
        get() = super.text
        set(value) {
            // Whitespace-only input is stored as "", so isEmpty and text consumers see an empty
            // string.
            super.text = value.takeIf { it.isNotBlank() }?.run {
                LinkedArticleHandler.updateLinkedArticles(this)
            } ?: ""
        }

    fun setPersistentOptions(options: List<QuickOption>) {
        optionsHandler.persistentOptions = options
    }

    fun addAction(action: NRAction) {
        actions.add(action)
    }

    fun decode(statementTokenizer: StatementTokenizer) {
        // Assigning through text reruns its setter, so the decoded text also passes through
        // LinkedArticleHandler.
        text = statementTokenizer.decode(text)
        statement = statementTokenizer.decode(statement)
        actions.forEach { action ->
            action.text = statementTokenizer.decode(action.text)
        }
        // Only quick options are decoded here. Persistent options and multiAnswers keep their text
        // as received.
        optionsHandler.quickOptions?.apply {
            forEach { option ->
                option.text = statementTokenizer.decode(option.text)
            }
        }
        tokens.forEach { token ->
            token.token = statementTokenizer.decode(token.token)
        }
    }

    /**
     * True only when text is blank, there are no options, multiAnswers is empty and statement is
     * null or empty. Actions, tokens and error are not checked.
     */
    fun isEmpty(): Boolean = text.isBlank() && !optionsHandler.hasOptions() && multiAnswers.isEmpty() && statement.isNullOrEmpty()

    constructor() : this("")
    constructor(text: String) : this(text, SystemUtil.generateTimestamp())

    /**
     * Takes its scope from the request and keeps a link to it. The timestamp is left to
     * IncomingStatement's default parameter.
     */
    constructor(text: String = "", statementRequest: StatementRequest) : super(text, scope = statementRequest.scope) {
        this.statementRequest = statementRequest
    }

    /**
     * Without a scope a reply defaults to NanoBotScope, unlike StatementRequest, which defaults to
     * UnknownScope.
     */
    constructor(text: String, timestamp: Long) : this(text, timestamp, StatementScope.NanoBotScope)

    constructor(text: String, timestamp: Long, scope: StatementScope) :
            super(text, timestamp, scope)

    constructor(text: String = "", scope : StatementScope): super(text, scope = scope)

}
