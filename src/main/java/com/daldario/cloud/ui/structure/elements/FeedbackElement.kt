/*
 * Chat element that records a feedback choice on a bot response. It wraps a StatementResponse,
 * exposes that response's article id and feedback metadata, and keeps the positive value, the
 * negative value and the selected type. Storage sees it through StorableChatElement: the key is
 * the element's own Gson JSON as bytes, and it is ready only once a type is selected.
 */
package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.integration.bot.models.FeedbackMeta
import com.daldario.cloud.integration.bot.models.StatementResponse
import com.google.gson.Gson
import com.google.gson.annotations.JsonAdapter

/**
 * The base class gets an empty NanoBot-scoped placeholder statement; the real data is
 * statementResponse, and selectedType defaults to the response's feedbackMeta type, or null
 * without one.
 */
class FeedbackElement(statement: StatementResponse, positiveValue: String, negativeValue: String, selectedType: String? = statement.feedbackMeta?.feedbackType) : ChatElement(ChatElement.FeedbackElement, ChatStatement("", scope = StatementScope.NanoBotScope)), StorableChatElement,
    FeedbackElementModel {
    var positiveValue: String = positiveValue
    var negativeValue: String = negativeValue
    var selectedType: String? = selectedType

    @JsonAdapter(ChatStatementAdapter::class)
    val statementResponse: StatementResponse = statement

    var displayType: Int = 1

    /**
     * Builds an empty element; because the new response has no feedbackMeta, selectedType starts
     * null and the element is not storage-ready.
     */
    constructor() : this(StatementResponse(scope = StatementScope.NanoBotScope), "","")

    val articleId: String? get() = statementResponse.articleId
    val feedbackMeta: FeedbackMeta? get() = statementResponse.feedbackMeta


    /**
     * Rebuilt on every read by serializing the whole element, so changing selectedType or either
     * value changes the key.
     */
    override val storageKey: ByteArray
        get() = Gson().toJson(this).toByteArray()

    override val id: String get() = eId
    override var scope: StatementScope
        get() = statementResponse.scope
        set(value) {
            // ChatElement's init sets the scope before this class's response is assigned.
            @Suppress("SENSELESS_COMPARISON")
            if (statementResponse != null) statementResponse.scope = value
        }

    override fun isStorageReady(): Boolean = selectedType != null

    // The text is derived from the selected type, assigned values are ignored
    override var text: String
        get() = "${selectedType ?: ""} feedback"
        set(_) {}

    override fun getElemSelectedType(): String? = selectedType
}
