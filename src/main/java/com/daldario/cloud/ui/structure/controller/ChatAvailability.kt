/*
 * Sends availability and department queries for an account to a provider that a replaceable
 * factory picks.
 */
package com.daldario.cloud.ui.structure.controller

import com.daldario.cloud.core.utils.MutableLazy
import com.daldario.cloud.integration.core.AccountInfo
import com.daldario.cloud.integration.utils.AvailabilityResult
import com.daldario.cloud.integration.utils.DepartmentsResult

object ChatAvailability {

    /**
     * The lambda supplies DefaultFactory as the starting factory, and any code in the module can
     * assign a different one.
     */
    internal var factory: ChatAvailabilityFactory by MutableLazy { ChatAvailabilityFactory.DefaultFactory() }

    @JvmStatic
    fun checkAvailability(
        account: AccountInfo,
        callback: (result: AvailabilityResult) -> Unit
    ) {
        // When the factory returns null for this account, nothing is queried and the callback is
        // never invoked.
        factory.create(account)?.checkAvailability(account, callback)
    }

    @JvmStatic
    fun availableDepartments(
        account: AccountInfo,
        callback: (result: DepartmentsResult) -> Unit
    ) {
        factory.create(account)?.availableDepartments(account, callback)
    }
}
