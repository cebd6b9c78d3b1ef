package com.daldario.cloud.integration.bot

import android.net.Uri
import com.daldario.cloud.core.utils.data.DataManager
import com.daldario.cloud.core.utils.network.HttpRequest
import com.daldario.cloud.core.utils.network.OnDataResponse
import com.daldario.cloud.core.utils.toJson
import com.daldario.cloud.integration.bot.models.AutocompleteAnswer
import com.daldario.cloud.integration.bot.models.CreateConversationResponse
import com.daldario.cloud.integration.bot.models.OnStatementResponse
import com.daldario.cloud.integration.bot.models.StatementRequest

/**
 * The bot server's API under the account's base URI. Every parameter travels in the query (unset
 * ones are left out); answers are parsed into the callback's type, on DataManager's thread.
 */
class BotChatAPI(var account: BotAccount = BotAccount()) {

    fun fetchConfiguration(callback: OnDataResponse<BotChatSettings>) = get(
        "api/configuration/v1/get", callback,
        "account" to account.account, "kb" to account.knowledgeBase, "apiKey" to account.apiKey
    )

    fun getUserToken(userId: String?, callback: OnDataResponse<UserData>) =
        get("api/user/v1/token", callback, "userId" to userId)

    fun createConversationSession(
        botAccount: BotAccount,
        textOnly: Boolean,
        accountEntities: AccountEntities?,
        callback: OnDataResponse<CreateConversationResponse>
    ) = get(
        "api/conversation/v1/create", callback,
        "account" to botAccount.account, "kb" to botAccount.knowledgeBase, "apiKey" to botAccount.apiKey,
        "context" to botAccount.context, "textOnly" to textOnly.toString(),
        "entities" to accountEntities?.let { toJson(it) }, "userId" to botAccount.userId
    )

    /** Sends a request that has its base URI and conversation id stamped; a null callback ignores the answer. */
    fun postApi(request: StatementRequest, callback: OnDataResponse<*>?) =
        fetch(request.buildUri(), callback ?: OnDataResponse.Defaults<Unit>())

    /** Tells the server that the visitor took a channel; the answer is ignored. */
    fun reportChanneling(type: String, apiName: String?, articleId: String?, statement: String?) = get(
        "api/channeling/v1/report", OnDataResponse.Defaults<Unit>(),
        "type" to type, "apiName" to apiName, "articleId" to articleId, "statement" to statement, "id" to account.info.id
    )

    /** Asks for the timed feedback prompt of the conversation. */
    fun createFeedbackResponse(conversationId: String, callback: OnStatementResponse) =
        get("api/feedback/v1/timed", callback, "id" to conversationId)

    /** Article titles that complete [text], at most [maxResults]. */
    internal fun autocomplete(text: String, maxResults: Int, callback: OnDataResponse<Array<AutocompleteAnswer>>) = get(
        "api/autocomplete/v1/get", callback, "text" to text, "max" to maxResults.toString(), "id" to account.info.id
    )

    private fun get(path: String, callback: OnDataResponse<*>, vararg query: Pair<String, String?>) {
        val uri = account.baseUri.appendEncodedPath(path)
        query.forEach { (key, value) -> value?.let { uri.appendQueryParameter(key, it) } }
        fetch(uri, callback)
    }

    private fun fetch(uri: Uri.Builder, callback: OnDataResponse<*>) =
        DataManager.instance.fetchData(HttpRequest(url = uri.build().toString()), callback)
}
