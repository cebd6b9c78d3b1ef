/*
 * Supplies ChatSettings for an account through a suspending load that returns a Result. Default
 * builds empty settings and, when a parser is set, lets it transform them.
 */
package com.daldario.cloud.integration.core.configuration

import com.daldario.cloud.core.model.Parser
import com.daldario.cloud.integration.core.AccountInfo

interface ConfigurationLoadStrategy {
    var parser: Parser<Any, ChatSettings>?

    suspend fun load(account: AccountInfo): Result<ChatSettings>

    class Default(): ConfigurationLoadStrategy {
        override var parser: Parser<Any, ChatSettings>? = null

        // The account is not used; with no parser the plain new ChatSettings is returned, so this
        // always succeeds.
        override suspend fun  load(account: AccountInfo): Result<ChatSettings> {
            val settings = ChatSettings()
            return Result.success(parser?.parse(settings) ?: settings)
        }
    }
}
