/*
 * Turns a quick option or any chat statement into a StatementRequest, reusing, converting or
 * rebuilding it.
 */
package com.daldario.cloud.integration.bot.models

import android.util.Log
import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.integration.core.OutgoingStatement

object StatementFactory {

    /**
     * A null postback becomes "", which buildUri then leaves out, and the article id stays "0".
     * The option text is sent both as the statement and as the buttonText query.
     */
    @JvmStatic
    fun create(quickOption: QuickOption): StatementRequest =
        PostbackRequest()
            .postback(quickOption.postback ?: "")
            .kind(quickOption.kind)
            .appendQuery("buttonText", quickOption.text)
            .statement(quickOption.text)

    @JvmStatic
    fun create(chatStatement: ChatStatement): StatementRequest {
        // StatementRequest extends OutgoingStatement, so it must be tested first for the same
        // instance to be returned uncopied. Any other statement keeps only its text, timestamp and
        // scope.
        return when (chatStatement) {
            is StatementRequest -> chatStatement
            is OutgoingStatement ->
                StatementRequest(chatStatement)
            else -> {
                Log.w("StatementFactory", "Got create of StatementRequest, but chatStatement param is not request nor outgoing. type = ${chatStatement.javaClass.name}")

                StatementRequest(chatStatement.text, chatStatement.timestamp, chatStatement.scope)
            }
        }
    }

}
