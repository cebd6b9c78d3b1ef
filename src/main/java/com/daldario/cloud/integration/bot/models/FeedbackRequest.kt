package com.daldario.cloud.integration.bot.models

/**
 * A visitor's feedback (positive or negative) on the answer [statementResponse]. A later step of
 * the same feedback sends the previous step's event id as prevEventId. Every value is kept in
 * queries; null leaves it out.
 */
class FeedbackRequest(val articleId: String, val type: String, val statementResponse: StatementResponse) : StatementRequest() {
    init {
        encodedPath = "api/feedback/v1/send"
        queries["articleId"] = articleId
        queries["type"] = type
    }

    var kb: String? by QueryValue("kb")
    var requestText: String? by QueryValue("text")
    var reason: String? by QueryValue("reason")
    var userText: String? by QueryValue("userText")
    var prevEventId: String? by QueryValue("prevEventId")

    private class QueryValue(private val key: String) {
        operator fun getValue(request: StatementRequest, property: Any?): String? = request.queries[key]

        operator fun setValue(request: StatementRequest, property: Any?, value: String?) {
            if (value == null) request.queries.remove(key) else request.queries[key] = value
        }
    }
}
