/*
 * Loads chat settings for a bot account by turning the callback-based configuration fetch of
 * BotChatAPI into a suspending call that returns a Result. A non-bot account fails at once without
 * any request; otherwise the coroutine waits until the callback reports data or an error, and each
 * failure reaches the caller as an ErrorException built under the configuration_error code.
 */
package com.daldario.cloud.integration.bot

import com.daldario.cloud.core.model.Parser
import com.daldario.cloud.core.utils.ErrorException
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.network.OnDataResponse
import com.daldario.cloud.core.utils.network.Response
import com.daldario.cloud.integration.core.AccountInfo
import com.daldario.cloud.integration.core.configuration.ChatSettings
import com.daldario.cloud.integration.core.configuration.ConfigurationLoadStrategy
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class BotLoadStrategy : ConfigurationLoadStrategy {

    override var parser: Parser<Any, ChatSettings>? = null

    override suspend fun load(account: AccountInfo): Result<ChatSettings> {
        // The safe cast is needed because BotChatAPI is built from a BotAccount, so any other
        // AccountInfo subtype returns a failed Result instead of throwing.
        val botAccount = account as? BotAccount
            ?: return Result.failure(ErrorException(NRError("configuration_error", "Bot configurations load requires BotAccount")))

        return suspendCoroutine { continuation ->
            BotChatAPI(botAccount).fetchConfiguration(object : OnDataResponse.Defaults<BotChatSettings>() {
                override fun onResponse(response: Response<BotChatSettings>) {
                    // A response without data goes through onError, so it resumes the coroutine as
                    // a failure instead of leaving it suspended.
                    response.data?.let {
                        continuation.resume(Result.success(it))
                    } ?: onError(NRError("configuration_error", "empty_response_error", "configuration data is missing from response"))
                }

                override fun onError(error: NRError) {
                    // Errors that already carry configuration_error, such as the empty-response
                    // one above, pass unchanged; others are rewrapped under configuration_error,
                    // with their own code moved to the second argument and their description and
                    // data kept.
                    val loadError = if (error.errorCode == "configuration_error") {
                        error
                    } else {
                        NRError("configuration_error", error.errorCode, error.description, error.data)
                    }
                    continuation.resume(Result.failure(ErrorException(loadError)))
                }
            })
        }
    }

}
