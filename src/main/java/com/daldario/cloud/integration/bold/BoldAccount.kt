/*
 * Models a chat account on top of Account, passing extra-data changes to its info and marking
 * pre-chat as skipped through LiveSession.
 */
package com.daldario.cloud.integration.bold

import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.integration.core.Account
import com.daldario.cloud.integration.core.AccountInfo
import com.daldario.cloud.integration.core.LiveSession

open class BoldAccount : Account {
    constructor(apiKey: String = "") : super(apiKey)
    constructor(accountInfo: AccountInfo) : super(accountInfo)

    fun addExtraData(vararg data: Pair<String, Any>){
        info.addExtraData(*data)
    }

    fun <T> getExtraData(dataKey: String): T {
       return info.getExtraData(dataKey)
    }

    fun skipPrechat(){
        LiveSession.setSkipPrechat(info, true)
    }

    override fun toString(): String {
        return "BoldAccount:$info"
    }

    fun removeExtraData(dataKey: String) {
        info.removeExtraData(dataKey)
    }

    /**
     * Validation fails only for an empty API key and returns an NRError, while any non-empty key
     * passes with null.
     */
    override fun validate(): NRError? {
        return if (apiKey.isEmpty())
            NRError("statement_error", "missing_params_error", "Chat can't be activated due to missing apiKey")
        else
            null
    }
}
