/*
 * Holds the results of an availability check and a department lookup, and the provider that
 * delivers them through callbacks.
 */
package com.daldario.cloud.integration.utils

import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.integration.bold.core.Department
import com.daldario.cloud.integration.core.AccountInfo
import com.daldario.cloud.integration.core.UnavailableReason

/** Whether chat is available for the account, and if not, why. */
class AvailabilityResult(val account: AccountInfo, var available: Boolean = false) {
    var reason: UnavailableReason? = null
    var error: NRError? = null
}

class DepartmentsResult(val departments: List<Department>? = null, val error: NRError? = null)

interface ChatAvailabilityProvider {
    fun checkAvailability(account: AccountInfo, callback: (result: AvailabilityResult) -> Unit)

    /**
     * The default body never calls the callback, so a provider with departments must override it.
     */
    fun availableDepartments(account: AccountInfo, callback: (result: DepartmentsResult) -> Unit) {}
}
