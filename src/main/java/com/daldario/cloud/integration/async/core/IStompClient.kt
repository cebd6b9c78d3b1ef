package com.daldario.cloud.integration.async.core

/**
 * A STOMP client over a websocket. Its events, frames included, go to [listener].
 */
interface IStompClient {
    var listener: StompClientListener?

    /** True from the CONNECTED frame until the socket closes or drops. */
    val isConnected: Boolean

    /**
     * Opens the socket to [url] and sends CONNECT. [ackTimeout] bounds the wait for CONNECTED;
     * [heartBeat] is the STOMP heart-beat pair in millis (outgoing, incoming).
     */
    fun connect(url: String, ackTimeout: Long, heartBeat: Pair<Long, Long>)

    fun subscribe(topic: String, id: String)

    fun unsubscribe(topic: String, id: String)

    /** [messageId] only names the message in the log. */
    fun send(destination: String, body: String, messageId: String?)

    /** Sends DISCONNECT and closes the socket with [code]; the listener then gets onDisconnected. */
    fun disconnect(code: Int, reason: String?)

    /** Drops the socket without telling the listener. */
    fun release()
}
