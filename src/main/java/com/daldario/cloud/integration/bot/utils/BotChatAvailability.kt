/*
 * Fetches the bot's configuration and turns the answer into an AvailabilityResult. An AccountInfo
 * that is not already a BotAccount is wrapped in one before the fetch. Exactly one of the two
 * callbacks fills the result, and each ends by calling done.
 */
package com.daldario.cloud.integration.bot.utils

import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.network.OnDataResponse
import com.daldario.cloud.core.utils.network.Response
import com.daldario.cloud.core.utils.runMain
import com.daldario.cloud.integration.bot.BotAccount
import com.daldario.cloud.integration.bot.BotChatAPI
import com.daldario.cloud.integration.bot.BotChatSettings
import com.daldario.cloud.integration.core.AccountInfo
import com.daldario.cloud.integration.core.UnavailableReason
import com.daldario.cloud.integration.utils.AvailabilityResult
import com.daldario.cloud.integration.utils.ChatAvailabilityProvider

/**
 * A bot is available when its configuration says the chat is enabled. The result reaches the
 * caller on the main thread.
 */
class BotChatAvailability : ChatAvailabilityProvider {
    override fun checkAvailability(account: AccountInfo, callback: (AvailabilityResult) -> Unit) {
        val result = AvailabilityResult(account)
        // Both the response path and the error path fill result first and then call this, so the
        // caller gets the finished result.
        val done = { runMain { callback(result) } }
        BotChatAPI(account as? BotAccount ?: BotAccount(account)).fetchConfiguration(object : OnDataResponse.Defaults<BotChatSettings>() {
            override fun onResponse(response: Response<BotChatSettings>) {
                // A missing body or an enabled that is null or false counts as unavailable; for
                // example, data null gives available false with reason ServiceDisabled.
                result.available = response.data?.enabled == true
                if (!result.available) result.reason = UnavailableReason.ServiceDisabled
                done()
            }

            override fun onError(error: NRError) {
                // An unreachable server maps to NoConnection and any other failure to Error; the
                // error is kept on the result either way.
                result.reason = if (error.isServerConnectionNotAvailable()) UnavailableReason.NoConnection else UnavailableReason.Error
                result.error = error
                done()
            }
        })
    }
}
