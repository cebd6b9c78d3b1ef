package com.daldario.cloud.integration.bot

import com.daldario.cloud.core.utils.network.OnDataResponse
import com.daldario.cloud.integration.bot.models.OnStatementResponse
import com.daldario.cloud.integration.bot.models.StatementRequest
import com.daldario.cloud.integration.bot.utils.EntitiesProvider
import com.daldario.cloud.integration.core.ChatEngine

/**
 * Bot engine bound to BotAccount and BotChatListener.
 */
interface BotEngine : ChatEngine<BotAccount, BotChatListener> {
    /**
     * The returned Int comes from the conversation engine. The callback defaults to null.
     */
    fun postStatement(statement: StatementRequest, callback: OnStatementResponse? = null): Int

    /**
     * BotChat passes the provider, null included, straight to its conversation engine.
     */
    fun setEntitiesProvider(provider: EntitiesProvider?)

    /***
     * Sends a request through the bot API.
     *  @param request - Any type extends by StatementRequest
     *  @param callback - Response callback
     */
    fun <T> postRequest(request: StatementRequest, callback: OnDataResponse<T>? = null)

    /**
     * Requests the Welcome Article
     */
    fun requestWelcomeArticle(welcomeMessageId: String? = null, callback: OnStatementResponse)

    /**
     * Requests the timed feedback
     */
    fun requestTimedFeedback(completion: OnStatementResponse)

    /**
     * Reports some articles
     */
    fun report(reportType: String, apiName: String?, articleId: String? = null, statement: String? = null)
}
