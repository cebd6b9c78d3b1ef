package com.daldario.cloud.integration.messenger

import com.daldario.cloud.integration.core.Account
import com.daldario.cloud.integration.core.LiveSession
import com.daldario.cloud.integration.core.annotations.SessionInfoKeys
import com.daldario.cloud.messenger.transport.core.Configuration

/** A messenger deployment to chat with: its id (also the apiKey) and the domain of its region. */
class MessengerAccount(val deploymentId: String, val domain: String) : Account(deploymentId) {

    /**
     * The chat's language code, kept in the extra data. MessengerLoadStrategy uses the deployment's
     * default language when it is unset or not one of the deployment's languages.
     */
    var language: String?
        get() = LiveSession.getLanguage(info)
        set(value) = info.addExtraData(SessionInfoKeys.Language to value)

    fun configuration(): Configuration = Configuration(deploymentId, domain)
}
