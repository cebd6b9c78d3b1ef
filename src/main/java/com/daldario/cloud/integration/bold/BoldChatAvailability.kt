/*
 * Adapts BoldChat's listener-based availability check and department lookup to the provider's
 * plain callbacks, handing every outcome to the caller through runMain. checkAvailability builds
 * one AvailabilityResult for the account before calling BoldChat. Whichever listener method
 * BoldChat invokes fills in that shared object and passes it on. availableDepartments wraps either
 * the returned list or the error in a DepartmentsResult.
 */
package com.daldario.cloud.integration.bold

import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.runMain
import com.daldario.cloud.integration.bold.core.Department
import com.daldario.cloud.integration.bold.visitorapi.ChatAvailabilityListener
import com.daldario.cloud.integration.bold.visitorapi.DepartmentsResponse
import com.daldario.cloud.integration.core.AccountInfo
import com.daldario.cloud.integration.core.LiveSession
import com.daldario.cloud.integration.core.UnavailableReason
import com.daldario.cloud.integration.core.parseErrorCode
import com.daldario.cloud.integration.utils.AvailabilityResult
import com.daldario.cloud.integration.utils.ChatAvailabilityProvider
import com.daldario.cloud.integration.utils.DepartmentsResult

class BoldChatAvailability : ChatAvailabilityProvider {
    override fun checkAvailability(account: AccountInfo, callback: (AvailabilityResult) -> Unit) {
        // Delivers the availability result on the main thread.
        fun callbackOnMain(callback: (AvailabilityResult) -> Unit, result: AvailabilityResult) {
            runMain {
                callback.invoke(result)
            }
        }

        // Created once and shared by all three listener methods, each of which sets available, and
        // where needed reason and error, before delivery. On the available path reason and error
        // keep whatever AvailabilityResult starts with.
        val result = AvailabilityResult(account)
        // The visitor id and department are read from the account's session info, and a missing
        // department is sent as 0.
        BoldChat.checkAvailability(
            result.account.apiKey,
            LiveSession.getVisitorId(account.info),
            (LiveSession.getDepartment(result.account.info) ?: 0),
            object : ChatAvailabilityListener {
                override fun onChatAvailable() {
                    result.available = true
                    callbackOnMain(callback, result)
                }

                override fun onChatUnavailable(unavailableReason: UnavailableReason) {
                    result.available = false
                    result.reason = unavailableReason
                    callbackOnMain(callback, result)
                }

                override fun onChatAvailabilityFailed(failType: Int, message: String?) {
                    result.available = false
                    result.reason = UnavailableReason.Error
                    // parseErrorCode turns the numeric failType into an error code, with "Unknown"
                    // as its fallback. The message may be null and is passed through unchanged.
                    result.error = NRError(parseErrorCode(failType, "Unknown"), message)
                    callbackOnMain(callback, result)
                }
            })
    }

    override fun availableDepartments(
        account: AccountInfo,
        callback: (DepartmentsResult) -> Unit
    ) {
        // Each response carries only one filled field: departments on success, error on failure.
        // Both are handed back through runMain, like the availability results.
        BoldChat.availableDepartments(account.apiKey, object : DepartmentsResponse {
            override fun onResponse(response: List<Department>) {
                runMain {
                    callback.invoke(DepartmentsResult(departments = response))
                }
            }

            override fun onError(error: NRError) {
                runMain {
                    callback.invoke(DepartmentsResult(error = error))
                }
            }
        })
    }
}
