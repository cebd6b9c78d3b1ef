/*
 * Loads chat configuration by asking BoldChat whether chat is available for the account. The
 * calling coroutine stays suspended until one of the listener methods answers. suspendCoroutine
 * bridges that single callback into a Result. Availability yields a BoldChatSettings marked
 * enabled, while unavailability and request failure both yield a failed Result wrapping an
 * ErrorException whose NRError carries "configuration_error".
 */
package com.daldario.cloud.integration.bold

import android.util.Log
import com.daldario.cloud.core.model.Parser
import com.daldario.cloud.core.utils.ErrorException
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.integration.bold.core.BoldChatSettings
import com.daldario.cloud.integration.bold.visitorapi.ChatAvailabilityListener
import com.daldario.cloud.integration.core.AccountInfo
import com.daldario.cloud.integration.core.LiveSession
import com.daldario.cloud.integration.core.UnavailableReason
import com.daldario.cloud.integration.core.configuration.ChatSettings
import com.daldario.cloud.integration.core.configuration.ConfigurationLoadStrategy
import com.daldario.cloud.integration.core.parseErrorCode
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class BoldLoadStrategy : ConfigurationLoadStrategy {
    override var parser: Parser<Any, ChatSettings>? = null

    /**
     * The visitor id and department come from the account's session info, and a missing department
     * is sent as 0. Each listener method resumes the continuation exactly once. BoldChat must
     * therefore answer only once per call, because resuming the same continuation a second time
     * throws IllegalStateException.
     */
    override suspend fun load(account: AccountInfo): Result<ChatSettings> =
        suspendCoroutine { continuation ->
            BoldChat.checkAvailability(
                account.apiKey,
                LiveSession.getVisitorId(account.info),
                (LiveSession.getDepartment(account.info) ?: 0),
                object : ChatAvailabilityListener {
                    override fun onChatAvailable() {
                        // Only enabled is set here. Every other setting keeps the default
                        // BoldChatSettings gives it.
                        val settings = BoldChatSettings().apply {
                            enabled = true
                        }
                        continuation.resume(
                            Result.success(
                                settings
                            )
                        )
                    }

                    override fun onChatUnavailable(unavailableReason: UnavailableReason) {
                        // Unavailability fails the load rather than returning disabled settings,
                        // and the reason travels in data.
                        continuation.resume(
                            Result.failure(
                                ErrorException(
                                    NRError(
                                        "configuration_error",
                                        "ServiceUnavailable",
                                        data = unavailableReason
                                    )
                                )
                            )
                        )
                    }

                    override fun onChatAvailabilityFailed(failType: Int, message: String?) {
                        // Only failType is logged here. The message reaches the caller inside the
                        // NRError instead.
                        Log.e("BoldLoadStrategy", "onChatAvailabilityFailed: failType = "+failType)
                        // Unlike the unavailable case, whose code is fixed as
                        // "ServiceUnavailable", the code here comes from parseErrorCode with
                        // "Unknown" as fallback. BoldChat's message becomes the error's
                        // description.
                        continuation.resume(
                            Result.failure(
                                ErrorException(
                                    NRError(
                                        "configuration_error",
                                        parseErrorCode(failType, "Unknown"),
                                        message
                                    )
                                )
                            )
                        )
                    }
                }
            )
        }

}
