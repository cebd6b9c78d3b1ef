/*
 * Picks the availability provider for an account by its runtime type. The default implementation
 * maps three account kinds to their providers and every other kind to null.
 */
package com.daldario.cloud.ui.structure.controller

import com.daldario.cloud.integration.bold.BoldAccount
import com.daldario.cloud.integration.bold.BoldChatAvailability
import com.daldario.cloud.integration.bot.BotAccount
import com.daldario.cloud.integration.bot.utils.BotChatAvailability
import com.daldario.cloud.integration.core.AccountInfo
import com.daldario.cloud.integration.messenger.MessengerAccount
import com.daldario.cloud.integration.messenger.MessengerLoadStrategy
import com.daldario.cloud.integration.utils.ChatAvailabilityProvider

internal interface ChatAvailabilityFactory {

    fun create(account: AccountInfo): ChatAvailabilityProvider?

    class DefaultFactory : ChatAvailabilityFactory {
        override fun create(account: AccountInfo): ChatAvailabilityProvider? {
            // Each call builds a new provider. Any unmatched account type yields null, and
            // ChatAvailability then skips the request without calling back.
            return when (account) {
                is BoldAccount -> BoldChatAvailability()
                is BotAccount -> BotChatAvailability()
                is MessengerAccount -> MessengerLoadStrategy()
                else -> null
            }
        }
    }
}
