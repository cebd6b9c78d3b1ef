/*
 * Stand-in for the messenger transport library, which can't be had: fetches a deployment's
 * configuration and a conversation's messages (both sides, oldest first) over HTTP, and carries one
 * conversation over a websocket, with the SDK's HTTP client (LocalHost.httpClient). Messages are
 * JSON text frames:
 *   visitor -> server {"type":"message","id","text"}
 *   server -> visitor {"type":"message","id","text","timestamp","agentName"}, {"type":"end"} and
 *     {"type":"received","id"} once it has the visitor's message of that id
 * A conversation's messages come as [{"id","text","timestamp","fromVisitor"}] from
 * GET history?token=<token>. Listener calls come on the transport's own thread.
 */
package com.daldario.cloud.messenger.transport.core

import com.daldario.cloud.core.utils.network.LocalHost
import com.daldario.cloud.messenger.transport.shyrka.receive.DeploymentConfig
import com.daldario.cloud.messenger.transport.util.Vault
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.io.IOException
import java.util.UUID

class MessengerTransport(val configuration: Configuration, private val vault: Vault) {

    /** Ended: the agent ended the conversation; Closed: the socket closed (disconnect included). */
    enum class State { Idle, Connecting, Connected, Ended, Closed, Error }

    interface Listener {
        fun onStateChanged(state: State, reason: String?) {}
        fun onMessage(message: AgentMessage) {}
        fun onMessageReceived(id: String) {}
    }

    var listener: Listener? = null

    var state = State.Idle
        private set

    @Volatile private var socket: WebSocket? = null

    /** The listener of the open connection; a closed connection's late calls are dropped. */
    @Volatile private var connection: SocketListener? = null
    private val gson = Gson()
    private val deploymentPath = "api.${configuration.domain}/deployments/${configuration.deploymentId}"

    /** Throws when the server can't be reached or doesn't answer with a configuration. */
    suspend fun fetchDeploymentConfig(): DeploymentConfig = fetch("Deployment config", "config", DeploymentConfig::class.java)

    /** The messages of the conversation of the token kept in the vault; throws when the server can't be reached. */
    suspend fun fetchHistory(): List<HistoryMessage> =
        fetch("History", "history?token=${vault.fetch(vault.keys.tokenKey)}", Array<HistoryMessage>::class.java).toList()

    private suspend fun <T> fetch(what: String, path: String, type: Class<T>): T = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("https://$deploymentPath/$path").build()
        LocalHost.httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("$what: HTTP ${response.code}")
            gson.fromJson(response.body!!.charStream(), type) ?: throw IOException("$what: empty answer")
        }
    }

    /** Opens the conversation of the token kept in the vault (a new token when it holds none). */
    fun connect() {
        if (connection != null) return
        val token = vault.fetch(vault.keys.tokenKey)?.takeIf { it.isNotEmpty() }
            ?: UUID.randomUUID().toString().also { vault.store(vault.keys.tokenKey, it) }
        setState(State.Connecting, null)
        val request = Request.Builder().url("wss://$deploymentPath/messaging?token=$token").build()
        socket = LocalHost.httpClient.newWebSocket(request, SocketListener().also { connection = it })
    }

    /** Sends a text (queued while connecting) under the id given, and returns it; throws when not connected. */
    fun sendMessage(text: String, id: String = UUID.randomUUID().toString()): String {
        val frame = gson.toJson(mapOf("type" to "message", "id" to id, "text" to text))
        check(connection != null && socket?.send(frame) == true) { "Not connected" }
        return id
    }

    fun disconnect() {
        if (connection == null) return
        connection = null
        socket?.close(1000, "user")
        setState(State.Closed, "user")
    }

    private fun setState(state: State, reason: String?) {
        this.state = state
        listener?.onStateChanged(state, reason)
    }

    private inner class SocketListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (this !== connection) return
            socket = webSocket
            setState(State.Connected, null)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (this !== connection) return
            val frame = gson.fromJson(text, JsonObject::class.java)
            when (frame.get("type")?.asString) {
                "message" -> listener?.onMessage(gson.fromJson(frame, AgentMessage::class.java))
                "received" -> listener?.onMessageReceived(frame.get("id").asString)
                "end" -> {
                    connection = null
                    webSocket.close(1000, "ended")
                    setState(State.Ended, "agent")
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            if (this !== connection) return
            connection = null
            setState(State.Closed, reason)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (this !== connection) return
            connection = null
            setState(State.Error, response?.let { "HTTP ${it.code}" } ?: t.message)
        }
    }
}

/** A message from the agent's side of the conversation. */
data class AgentMessage(val id: String, val text: String, val timestamp: Long, val agentName: String?)

/** A message of the conversation as the server keeps it, the visitor's or the agent's. */
data class HistoryMessage(val id: String, val text: String, val timestamp: Long, val fromVisitor: Boolean)
