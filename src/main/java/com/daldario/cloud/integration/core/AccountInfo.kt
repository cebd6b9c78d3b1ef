package com.daldario.cloud.integration.core

import com.daldario.cloud.core.utils.NRError

/** The credentials and session details a chat engine starts from. */
interface AccountInfo {
    var apiKey: String
    var info: SessionInfo

    fun update(account: AccountInfo)

    /** Null when the account can start a chat, else why not. */
    fun validate(): NRError? = null
}
