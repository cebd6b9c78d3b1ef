package com.daldario.cloud.integration.async.core

interface StompClientListener {
    /** The first socket of a connect() is open; CONNECT is on its way. */
    fun onCreated()

    /** CONNECTED arrived on the first socket of a connect(). */
    fun onConnected()

    /** CONNECTED arrived on a socket that replaced a dropped one. */
    fun onReconnected()

    /** A MESSAGE frame: [targetTopic] is its destination, [message] its body. */
    fun onMessage(targetTopic: String?, message: String)

    /**
     * [reason] is "Disconnected" when a connected socket dropped (a new one is on its way),
     * otherwise [DisconnectionReason.Error] (an ERROR frame, or the first socket failed).
     */
    fun onError(reason: String, message: String)

    /** The socket closed after disconnect(), or reconnecting gave up. */
    fun onDisconnected(reason: DisconnectReason)
}
