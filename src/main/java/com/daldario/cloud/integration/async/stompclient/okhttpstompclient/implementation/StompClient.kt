/*
 * Runs STOMP over one okhttp websocket at a time. connect() stores the url, ack timeout and
 * heart-beat, then opens a socket whose Listener sends CONNECT; onFrame turns CONNECTED, MESSAGE
 * and ERROR frames into StompClientListener calls. Every socket callback is checked against
 * current, so a replaced or released socket changes nothing. A socket that fails or is closed by
 * the server goes to dropped(), which reports an error, schedules a new socket, or ends through
 * ended() and onDisconnected once closing is set or the attempts run out. The ack timeout,
 * reconnect delays and heart-beats all run on one shared scheduler and are cancelled together by
 * stopTimers().
 */
package com.daldario.cloud.integration.async.stompclient.okhttpstompclient.implementation

import android.util.Log
import com.daldario.cloud.core.utils.network.LocalHost
import com.daldario.cloud.integration.async.core.DisconnectReason
import com.daldario.cloud.integration.async.core.DisconnectionReason
import com.daldario.cloud.integration.async.core.IStompClient
import com.daldario.cloud.integration.async.core.StompClientListener
import com.daldario.cloud.integration.async.stompclient.okhttpstompclient.model.Command
import com.daldario.cloud.integration.async.stompclient.okhttpstompclient.model.Frame
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * STOMP 1.2 over an okhttp websocket of the SDK's HTTP client. A socket that drops after
 * CONNECTED is replaced, up to [ReconnectAttempts] tries, [ReconnectDelay] apart; the listener
 * gets onError("Disconnected") first and onReconnected on success.
 */
class StompClient : IStompClient {

    override var listener: StompClientListener? = null
    override val isConnected: Boolean get() = connected

    /**
     * Set by CONNECTED and cleared by every drop, disconnect() and release(); while it is false,
     * sendFrame discards frames.
     */
    @Volatile private var connected = false
    /** The listener of the latest socket; events of older sockets are ignored. */
    @Volatile private var current: Listener? = null
    private var url = ""
    private var ackTimeout = 0L
    private var heartBeat = defaultHeartBeat
    /** Set once the first socket of a connect() got CONNECTED; later sockets are reconnections. */
    @Volatile private var established = false
    /**
     * Counts drops since the last CONNECTED, which alone resets it.
     */
    @Volatile private var attempts = 0
    /**
     * Time the server last sent anything, heart-beats included; onOpen resets it so that the
     * silence check starts with the new socket.
     */
    @Volatile private var lastReceived = 0L
    /** The close that disconnect() asked for; null while the connection should stay up. */
    @Volatile private var closing: DisconnectReason? = null
    /**
     * Locked on the list itself, because socket callbacks and the scheduler thread both add to it.
     */
    private val timers = mutableListOf<ScheduledFuture<*>>()

    override fun connect(url: String, ackTimeout: Long, heartBeat: Pair<Long, Long>) {
        this.url = url
        this.ackTimeout = ackTimeout
        this.heartBeat = heartBeat
        // With established cleared, the next CONNECTED reports onConnected, and a first socket
        // that fails reports an error instead of retrying.
        established = false
        closing = null
        open()
    }

    private fun open() {
        Log.d(TAG, "opening $url")
        val socketListener = Listener()
        // current is set before newWebSocket, so that callbacks that come before the call returns
        // already pass the current check; onOpen stores the socket for the same reason.
        current = socketListener
        socketListener.socket = LocalHost.httpClient.newWebSocket(Request.Builder().url(url).build(), socketListener)
    }

    override fun subscribe(topic: String, id: String) =
        sendFrame(Frame(Command.SUBSCRIBE, mapOf("destination" to topic, "id" to id, "ack" to "auto")))

    override fun unsubscribe(topic: String, id: String) = sendFrame(Frame(Command.UNSUBSCRIBE, mapOf("id" to id)))

    override fun send(destination: String, body: String, messageId: String?) {
        Log.v(TAG, "sending $messageId to $destination")
        sendFrame(Frame(Command.SEND, mapOf("destination" to destination, "content-type" to "application/json"), body))
    }

    private fun sendFrame(frame: Frame) {
        // Frames sent before CONNECTED or after a drop are lost without notice.
        if (connected) current?.socket?.send(frame.encode())
    }

    override fun disconnect(code: Int, reason: String?) {
        // closing is set first, so this socket's close or failure goes to ended() rather than to a
        // reconnect. DISCONNECT is sent while connected is still true, because sendFrame would
        // discard it afterwards.
        closing = DisconnectReason.create(code, reason)
        sendFrame(Frame(Command.DISCONNECT))
        stopTimers()
        // okhttp's close returns false when the socket is already closing or gone. In that case,
        // or when there is no socket at all, ended() reports at once; ended(null) passes its check
        // because current is null too.
        val wasConnected = connected
        connected = false
        // A socket that is not connected may never answer the close, so it is ended at once.
        current.let { if (!wasConnected || it?.socket?.close(code, reason) != true) ended(it) }
    }

    override fun release() {
        listener = null
        // With closing set and current cleared, late callbacks of the cancelled socket do nothing.
        closing = DisconnectReason.create(1000, null)
        connected = false
        stopTimers()
        current?.socket?.cancel()
        current = null
    }

    private fun ended(socketListener: Listener?) {
        // Acts only after disconnect() or a give-up has set closing, and only for the current
        // socket; clearing current turns away later calls for this socket.
        val reason = closing ?: return
        if (socketListener != current) return
        current = null
        socketListener?.socket?.cancel()
        listener?.onDisconnected(reason)
    }

    /** A socket failed or was closed by the server. */
    private fun dropped(socketListener: Listener, message: String) {
        if (socketListener != current) return
        val wasConnected = connected
        connected = false
        stopTimers()
        when {
            closing != null -> ended(socketListener)
            // A first socket that never got CONNECTED is not retried: the caller gets
            // onError(Error) and must call connect() again.
            !established -> {
                current = null
                listener?.onError(DisconnectionReason.Error, message)
            }
            // Drops one to five in a row each schedule a new socket; the sixth closes with 1006,
            // which DisconnectReason.create maps to Error.
            ++attempts > ReconnectAttempts -> {
                closing = DisconnectReason.create(1006, message)
                ended(socketListener)
            }
            else -> {
                // Only the drop of a connected socket is reported; a failed retry just schedules
                // the next one.
                if (wasConnected) listener?.onError("Disconnected", message)
                // Checked when the delay has passed: the reopen is skipped if disconnect() or
                // release() came in the meantime, or if another socket replaced this one.
                schedule(ReconnectDelay) { if (current == socketListener && closing == null) open() }
            }
        }
    }

    private fun onFrame(ws: WebSocket, frame: Frame) {
        when (frame.command) {
            Command.CONNECTED -> {
                connected = true
                // This also cancels the ack timeout that onOpen set.
                stopTimers()
                attempts = 0
                startHeartBeat(ws, frame.headers["heart-beat"])
                if (established) listener?.onReconnected() else {
                    established = true
                    listener?.onConnected()
                }
            }
            Command.MESSAGE -> listener?.onMessage(frame.headers["destination"], frame.body)
            // An ERROR frame is only reported and does not close the socket; other commands are
            // ignored.
            Command.ERROR -> listener?.onError(DisconnectionReason.Error, frame.headers["message"] ?: frame.body)
        }
    }

    /**
     * Beats go out every max(ours, what the server asks), and the server's are expected every
     * max(what we ask, its own); a server silent for two such periods counts as dropped.
     */
    private fun startHeartBeat(ws: WebSocket, header: String?) {
        // The server's header reads "out,in". A missing header, or one like "5000", gives 0,0 and
        // so no heart-beats; a part that is not a number counts as 0.
        val (serverOut, serverIn) = header?.split(',')?.map { it.trim().toLongOrNull() ?: 0L }
            ?.takeIf { it.size == 2 } ?: listOf(0L, 0L)
        if (heartBeat.first > 0 && serverIn > 0) maxOf(heartBeat.first, serverIn).let { period ->
            repeat(period) { ws.send("\n") }
        }
        // Example: ours is 10000,10000 and the server's is "5000,20000". A newline goes out every
        // 20000 ms. A check every 10000 ms cancels the socket after more than 20000 ms of silence,
        // which okhttp then reports to onFailure.
        if (heartBeat.second > 0 && serverOut > 0) maxOf(heartBeat.second, serverOut).let { period ->
            repeat(period) { if (System.currentTimeMillis() - lastReceived > 2 * period) ws.cancel() }
        }
    }

    private fun schedule(delay: Long, block: () -> Unit) = synchronized(timers) {
        timers += timer.schedule(block, delay, TimeUnit.MILLISECONDS)
    }

    private fun repeat(period: Long, block: () -> Unit) = synchronized(timers) {
        timers += timer.scheduleAtFixedRate(block, period, period, TimeUnit.MILLISECONDS)
    }

    private fun stopTimers() = synchronized(timers) {
        timers.forEach { it.cancel(false) }
        timers.clear()
    }

    private inner class Listener : WebSocketListener() {
        @Volatile var socket: WebSocket? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
            if (this != current) return webSocket.cancel()
            lastReceived = System.currentTimeMillis()
            if (!established) listener?.onCreated()
            // Sent straight to the socket, since sendFrame refuses to send before CONNECTED.
            webSocket.send(Frame(Command.CONNECT, mapOf("accept-version" to "1.1,1.2",
                "host" to response.request.url.host, "heart-beat" to "${heartBeat.first},${heartBeat.second}")).encode())
            // Without CONNECTED in time the socket counts as failed.
            schedule(ackTimeout) { if (!connected && this == current) webSocket.cancel() }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (this != current) return
            // Any text counts for the silence check; Frame.parse returns null for a bare
            // heart-beat.
            lastReceived = System.currentTimeMillis()
            Frame.parse(text)?.let { onFrame(webSocket, it) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // The server's close is answered. If disconnect() asked for the close, onClosed then
            // ends the connection; otherwise the close counts as a drop.
            webSocket.close(1000, null)
            if (closing == null) dropped(this, "closed by the server: $code $reason")
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = ended(this)

        /**
         * The ack-timeout and silence checks cancel their socket, and okhttp reports a cancelled
         * socket here, so those checks become drops.
         */
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
            dropped(this, t.message ?: t.toString())
    }

    companion object {
        private const val TAG = "StompClient"
        const val ReconnectAttempts = 5
        const val ReconnectDelay = 2_000L

        /** Heart-beats every 10 s each way, when the server agrees. */
        val defaultHeartBeat = 10_000L to 10_000L

        /**
         * One daemon thread serves every StompClient, so timer blocks run one at a time and never
         * keep the process alive.
         */
        private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, TAG).apply { isDaemon = true } }
    }
}
