/*
 * Keeps an ordered list of chat statements plus one traced article id; startTrace empties only the
 * list, so the id set by traceArticleId survives it.
 */
package com.daldario.cloud.ui.bot

import com.daldario.cloud.core.model.ChatStatement

internal class StatementTrace {
    private val statementsFlow: ArrayList<ChatStatement> = arrayListOf()
    internal var tracedArticleId: String = ""

    /**
     * Null while the list is empty, as it is right after startTrace.
     */
    val startingStatement: String?
        get() = statementsFlow.firstOrNull()?.text

    fun startTrace() {
        statementsFlow.clear()
    }

    fun traceArticleId(articleId: String) {
        tracedArticleId = articleId
    }

    fun addTrace(statement: ChatStatement) {
        statementsFlow.add(statement)
    }
}
