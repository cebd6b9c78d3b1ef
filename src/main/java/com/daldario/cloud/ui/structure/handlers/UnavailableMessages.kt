package com.daldario.cloud.ui.structure.handlers

import com.daldario.cloud.integration.bold.core.UnavailabilityData
import com.daldario.cloud.integration.core.UnavailableReason

/**
 * The message for a chat that is unavailable for the reason given: the text of the reason's
 * UnavailabilityData status key, through translate, or the fallback for a reason that is none of
 * UnavailableReason's.
 */
fun getUnavailableMessage(reason: String?, fallback: String, translate: (String) -> String?): String {
    val key = when (reason) {
        UnavailableReason.NoConnection.name -> UnavailabilityData.NotConnected
        UnavailableReason.Unknown.name, UnavailableReason.Error.name, UnavailableReason.ServiceUnavailable.name,
        UnavailableReason.ServiceDisabled.name -> UnavailabilityData.Unknown
        else -> null
    }
    return key?.let(translate) ?: fallback
}
