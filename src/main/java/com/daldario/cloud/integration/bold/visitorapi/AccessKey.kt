package com.daldario.cloud.integration.bold.visitorapi

/**
 * The parts of an api key, "<accountId>:<serverSet>:<secret>": the account and the set of servers
 * that serves it (empty for the default set).
 */
class AccessKey(apiKey: String) {
    val accountId: Long
    val serverSet: String?

    init {
        parseKey(apiKey).let { (accountId, serverSet) ->
            require(accountId != 0L) { "apiKey is malformed" }
            this.accountId = accountId
            this.serverSet = serverSet
        }
    }

    companion object {
        /** The account id (0 when the key is malformed) and the server set of a key. */
        @JvmStatic
        fun parseKey(apiKey: String): Pair<Long, String?> {
            val parts = apiKey.split(':')
            val accountId = parts.first().toLongOrNull()?.takeIf { parts.size == 3 && it > 0 && parts[2].isNotEmpty() }
            return if (accountId == null) 0L to null else accountId to parts[1]
        }
    }
}
