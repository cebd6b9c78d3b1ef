package com.daldario.cloud.integration.core.history

import com.daldario.cloud.core.model.ChatStatement

/**
 * The [ChatDataResponse] is used to set the response while requesting history.
 * @param [statements] The result of [ChatStatement] that has been produced from the associated request.
 * @param [hasMore] The [Boolean] value to indicate that there are still statements available and the client should request more data.
 */
data class ChatDataResponse(val statements: List<ChatStatement>, val hasMore: Boolean) {
    override fun toString(): String {
        // Only each statement's text appears, prefixed by its index, e.g. "statement_0:hi, " for
        // the first.
        return "ChatDataResponse(statements=[" +
                statements.mapIndexed { index, chatStatement ->
                    "statement_$index:${chatStatement.text}, "
                }.joinToString() +
                "], hasMore=${hasMore})]}"
    }


    /**
     * Statements are compared element by element through List.equals, so order matters.
     */
    override fun equals(other: Any?): Boolean {

        if (this === other) return true

        if (other !is ChatDataResponse) return false

        if (statements != other.statements) return false
        if (hasMore != other.hasMore) return false

        return true
    }


    override fun hashCode(): Int {
        var result = statements.hashCode()
        // Mixes in hasMore as 1 or 0, using the same fields as equals.
        result = 31 * result + if (hasMore) 1 else 0
        return result
    }
}
