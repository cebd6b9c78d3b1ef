package com.daldario.cloud.ui.components

import com.daldario.cloud.ui.bot.ReadoutMessage

/**
 * readoutMessage is mutable, so the fallback readout follows the current message until a result is
 * set.
 */
class ReadRequest(var readoutMessage: ReadoutMessage, val readReqId: String) {
    // Falls back to the message's own readout when no result was set.
    var readoutResult: String? = null
        get() = field ?: readoutMessage.toReadout()
}
