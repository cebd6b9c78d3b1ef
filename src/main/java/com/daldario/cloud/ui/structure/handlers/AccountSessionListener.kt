package com.daldario.cloud.ui.structure.handlers

import com.daldario.cloud.integration.core.AccountInfo

/**
 * Adds an optional hook for account property changes; the default body ignores every update.
 */
interface AccountSessionListener : AccountInfoProvider {

    /**
     *
     * @param account - the provided AccountInfo
     * @param updateKey - the key representing the updated property
     * @param updatedValue - the value with which the AccountInfo property should be updated
     */
    fun onConfigUpdate(account: AccountInfo, updateKey: String, updatedValue: Any?) {}
}
