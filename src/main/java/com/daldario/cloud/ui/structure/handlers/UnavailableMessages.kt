package com.daldario.cloud.ui.structure.handlers

import com.daldario.cloud.integration.core.UnavailableReason

/**
 * The message for a chat that is unavailable for the reason given: the text of the reason's string
 * resource, through translate (its name and the fallback), or the fallback.
 */
fun getUnavailableMessage(reason: String?, fallback: String, translate: (String, String) -> String?): String {
    val name = when (reason) {
        UnavailableReason.NoConnection.name, UnavailableReason.ServiceUnavailable.name -> "R.string.api_generic_network_failed"
        else -> null
    }
    return name?.let { translate(it, fallback) } ?: fallback
}
