/*
 * Builds an account for asynchronous chat from an API key of the form
 * "async:<applicationId>:<apiKey>". The secondary constructor takes the application id and the
 * real key out of that prefix and gives the account a default user id. The companion object checks
 * the key format and picks an async or a bold account. It also builds the AsyncDetails that a
 * session reads in prepare.
 */
package com.daldario.cloud.integration.async

import android.util.Log
import com.daldario.cloud.integration.async.core.AsyncDetails
import com.daldario.cloud.integration.async.core.UserInfo
import com.daldario.cloud.integration.bold.BoldAccount
import com.daldario.cloud.integration.core.Account
import com.daldario.cloud.integration.core.AccountInfo
import com.daldario.cloud.integration.core.LiveSession
import com.daldario.cloud.integration.core.annotations.SessionInfoConfigKeys

/**
 * Specialized [Account] class. Provides details specific to asynchronous chats.
 * */
@Suppress("UNUSED")
class AsyncAccount : Account {

    constructor(accountInfo: AccountInfo) : super(accountInfo)

    /**
     * Only this constructor parses the key; the AccountInfo constructor leaves applicationId and
     * user id as they are.
     */
    constructor(apiKey: String, applicationId: String = "") : super(apiKey) {
        configureSession(apiKey, applicationId)
    }

    private fun configureSession(apiKey: String, applicationId: String) {
        if (isAsync(apiKey)) {
            try {
                val (appId, realKey) = extractDetails(apiKey)
                // A blank id in the key falls back to the constructor argument: "async:::x" splits
                // into "", ":x".
                info.applicationId = appId.takeUnless { it.isBlank() } ?: applicationId
                this.apiKey = realKey
            } catch (e: Exception) {
                Log.e("AsyncAccount", "malformed async formatted key")
            }
        } else {
            Log.w("AsyncAccount", "provided apiKey not an async format key")
            info.applicationId = applicationId
        }
        // Runs in every branch, even after a malformed key, so the account always has a user id.
        info.id = UserInfo.generateDefaultUserId()
    }

    companion object {
        private const val AsyncPattern = "^async:\\S+:\\S+"

        fun createAccount(apiKey: String): AccountInfo = if (isAsync(apiKey)) {
            AsyncAccount(apiKey)
        } else {
            BoldAccount(getLiveApiKey(apiKey))
        }

        /**
         * matches needs the whole key to fit, and \S+ also takes colons, so "async:app:key:extra"
         * is still async.
         */
        internal fun isAsync(key: String) = key.matches(AsyncPattern.toRegex())

        // key format: "async:<applicationId>:<apiKey>"
        private fun extractDetails(apiKey: String): Pair<String, String> {
            // With limit 3 the extra colons stay in the key: "async:app:key:extra" gives "app" and
            // "key:extra".
            val split = apiKey.split(":", limit = 3)
            return split[1] to split[2]
        }

        internal fun getLiveApiKey(key: String): String = if (isAsync(key)) {
            val (_, realKey) = extractDetails(key)
            realKey
        } else {
            key
        }

        fun AccountInfo.createAsyncDetails(): AsyncDetails {
            val asyncDetails =
                AsyncDetails(apiKey, info.applicationId, info.userInfo)
            asyncDetails.language = LiveSession.getLanguage(this.info)
            // The configured AckTimeout, in millis, takes priority; without it the value is
            // AsyncSession.AckWaitTimeout (6000).
            asyncDetails.ackTimeout = info.getConfiguration<Number>(SessionInfoConfigKeys.AckTimeout)?.toLong() ?: AsyncSession.AckWaitTimeout
            asyncDetails.senderId = info.senderId
            asyncDetails.lastReceivedId = info.lastReceivedMessageId
            Log.v(AsyncSession.TAG, "creating AsyncDetails with lastReceivedMessage ${asyncDetails.lastReceivedId}")
            // When no flag is stored, a new chat is started only if no sender id was saved.
            asyncDetails.shouldStartNewChat = info.shouldStartNewChat ?: (asyncDetails.senderId == null)
            info.getConfiguration<String?>("domainPostfix")?.let {
                asyncDetails.domainPostfix = it
            }
            return asyncDetails
        }
    }
}
