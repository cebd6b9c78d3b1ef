package com.daldario.cloud.integration.async.core

import com.daldario.cloud.integration.bold.visitorapi.EndedReason

/**
 * Why a STOMP connection ended: the websocket close [code] and a [DisconnectionReason].
 */
class DisconnectReason(val code: Int, @DisconnectionReason val reason: String) {

    /** Who ended the chat, as the listener is told. */
    fun endedReason(): EndedReason = when (reason) {
        DisconnectionReason.UserDisconnected -> EndedReason.Visitor
        DisconnectionReason.EndpointDisconnected -> EndedReason.Operator
        DisconnectionReason.Error -> EndedReason.Disconnected
        else -> EndedReason.Unknown
    }

    companion object {
        /**
         * A normal close (1000) names its side: "user" or "agent"; any other code is an error.
         */
        fun create(code: Int, text: String?): DisconnectReason = DisconnectReason(code, when {
            code != 1000 -> DisconnectionReason.Error
            text == "user" -> DisconnectionReason.UserDisconnected
            text == "agent" -> DisconnectionReason.EndpointDisconnected
            else -> DisconnectionReason.Unknown
        })
    }
}
