// A local replacement server for the async chat service, for tests and the start: the chat config over
// HTTP and a STOMP endpoint over a websocket, with an agent side that the caller drives.
package stubs.async

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * Serves GET /aid/{account}/rest/json/v1/getAsyncChatConfig and the websocket /stomp on
 * 127.0.0.1. Visitors send JSON envelopes {appId, senderId, payload: {type, id, content}} to
 * [OutgoingChannel]; each sender id is one chat, and its topic (the sender id) gets the acks
 * ("<type>-ack" with responseTo), the history and the agent's messages.
 */
class AsyncChatServer(var agentName: String = "Alex") {

    /** A chat: its visitor, the texts it sent, the agent's messages (its history), and its end. */
    class Chat(val senderId: String) {
        @Volatile var userInfo: JsonObject? = null
        @Volatile var finished = false
        val visitorTexts = CopyOnWriteArrayList<String>()
        internal val agentMessages = CopyOnWriteArrayList<JsonObject>()
    }

    private val server = MockWebServer().also {
        it.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = this@AsyncChatServer.dispatch(request)
        }
    }
    private val connections = CopyOnWriteArrayList<Connection>()
    private val events = LinkedBlockingQueue<Pair<String, Chat>>()
    private val lastMessageId = AtomicLong()
    private val chats = ConcurrentHashMap<String, Chat>()

    /** False: the config answers an error status, as when the service is off. */
    @Volatile var available = true

    /** False: messages that visitors send are lost, unanswered and unrecorded. */
    @Volatile var acknowledging = true

    var brandings = mapOf(
        "api#prechat#start" to "Send us a message; an agent will answer here.",
        "api#chat#waiting_for_operator" to "Waiting for an agent",
        "api#chat#operator" to "Agent",
        "api#chat#end" to "End chat",
        "api#chat#ended" to "You ended the chat.",
        "api#chat#operator_ended" to "The agent ended the chat.",
        "api#chat#disconnected" to "The chat was disconnected."
    )

    val port get() = server.port
    /** For LocalHost.baseUrl: the SDK's requests for the service's host then come here. */
    val baseUrl get() = "http://127.0.0.1:$port/"
    val agentAvatar get() = "${baseUrl}agent.png"

    fun start() = apply { server.start(InetAddress.getByName("127.0.0.1"), 0) }

    fun shutdown() = server.shutdown()

    fun chat(senderId: String): Chat = chats.computeIfAbsent(senderId) { Chat(it) }

    /**
     * The agent writes in the chat of [senderId] (created if new, e.g. a stored chat to resume);
     * a visitor who is not connected gets it through get-history. Returns its messageId.
     */
    fun agentSays(senderId: String, text: String): String {
        val content = JsonObject().apply {
            addProperty("messageId", lastMessageId.incrementAndGet().toString())
            addProperty("text", text)
            addProperty("timestamp", System.currentTimeMillis())
            addProperty("agentName", agentName)
            addProperty("agentThumbnailUrl", agentAvatar)
        }
        chat(senderId).agentMessages += content
        publish(senderId, message("message", content))
        return content["messageId"].asString
    }

    /** The agent ends the chat: a later start-chat of this sender is answered "closed". */
    fun agentEnds(senderId: String) {
        chat(senderId).finished = true
        publish(senderId, message("finish-chat", JsonObject().apply { addProperty("timestamp", System.currentTimeMillis()) }))
    }

    /** Closes every socket with 1001 (going away) while the chats go on, as when the service restarts. */
    fun dropSockets() = connections.forEach { it.socket.close(1001, "going away") }

    /** Waits for the next visitor message of [type] (e.g. "start-chat") and returns its chat. */
    fun await(type: String, timeoutMillis: Long = 10_000): Chat {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (true) {
            val event = events.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                ?: throw AssertionError("no \"$type\" from a visitor within $timeoutMillis ms")
            if (event.first == type) return event.second
        }
    }

    private fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: ""
        return when {
            path == "/stomp" -> MockResponse().withWebSocketUpgrade(Connection())
            path == "/agent.png" -> MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(avatar))
            ConfigPath.matches(path) && request.method == "GET" -> config(request)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun config(request: RecordedRequest): MockResponse {
        if (request.getHeader("Authorization").isNullOrBlank()) return MockResponse().setResponseCode(401)
        val body = JsonObject().apply {
            if (available) {
                addProperty("status", "success")
                addProperty("stompUrl", "ws://127.0.0.1:$port/stomp")
                addProperty("outgoingChannel", OutgoingChannel)
                if (request.requestUrl?.queryParameter("IncludeBrandingValues") == "true") {
                    add("brandings", Gson().toJsonTree(brandings))
                }
            } else {
                addProperty("status", "error")
                addProperty("error", "The chat service is not available.")
            }
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
    }

    private fun message(type: String, content: JsonObject, responseTo: String? = null) = JsonObject().apply {
        addProperty("type", type)
        addProperty("id", content["messageId"]?.asString ?: UUID.randomUUID().toString())
        responseTo?.let { addProperty("responseTo", it) }
        add("content", content)
    }

    private fun publish(topic: String, message: JsonObject) = connections.forEach { it.deliver(topic, message) }

    /** One visitor's socket and its subscriptions (id to topic). */
    private inner class Connection : WebSocketListener() {
        lateinit var socket: WebSocket
        private val subscriptions = ConcurrentHashMap<String, String>()
        private val lastFrameId = AtomicLong()

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
            connections += this
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = text.trimStart('\n', '\r').ifEmpty { return } // a heart-beat
            val lines = frame.substringBefore("\n\n").lines()
            val headers = lines.drop(1).associate { it.substringBefore(':') to it.substringAfter(':') }
            when (lines[0]) {
                // No beats from here; the client's are taken at its own pace.
                "CONNECT", "STOMP" -> send("CONNECTED", mapOf("version" to "1.2",
                    "heart-beat" to "0," + (headers["heart-beat"]?.substringBefore(',') ?: "0")))
                "SUBSCRIBE" -> subscriptions[headers["id"] ?: ""] = headers["destination"] ?: ""
                "UNSUBSCRIBE" -> subscriptions.remove(headers["id"])
                "SEND" -> if (headers["destination"] != OutgoingChannel) {
                    send("ERROR", mapOf("message" to "unknown destination"))
                } else {
                    received(JsonParser.parseString(frame.substringAfter("\n\n").substringBefore('\u0000')).asJsonObject)
                }
                "DISCONNECT" -> webSocket.close(1000, null)
            }
        }

        private fun received(envelope: JsonObject) {
            val payload = envelope.getAsJsonObject("payload")
            val type = payload["type"].asString
            val content = payload.getAsJsonObject("content")
            val chat = chat(envelope["senderId"].asString)
            events += type to chat
            if (!acknowledging) return
            val ack = JsonObject().apply { addProperty("timestamp", System.currentTimeMillis()) }
            var history: List<JsonObject>? = null
            when (type) {
                "start-chat" -> if (chat.finished) ack.addProperty("status", "closed") else {
                    chat.userInfo = content["userInfo"]?.takeIf { it.isJsonObject }?.asJsonObject
                    ack.addProperty("status", "open")
                }
                "conversation" -> {
                    chat.visitorTexts += content["text"].asString
                    ack.addProperty("messageId", content["messageId"].asString)
                }
                // The agent's messages after lastReceivedId ("" for all).
                "get-history" -> content["lastReceivedId"]?.takeUnless { it.isJsonNull }?.asString?.toLongOrNull().let { last ->
                    history = chat.agentMessages.filter { it["messageId"].asLong > (last ?: 0L) }
                }
                "finish-chat" -> chat.finished = true
                else -> return publish(chat.senderId, message("error", JsonObject().apply { addProperty("text", "unknown type $type") }))
            }
            publish(chat.senderId, message("$type-ack", ack, payload["id"].asString))
            history?.let { messages ->
                publish(chat.senderId, message("history", JsonObject().apply { add("messages", Gson().toJsonTree(messages)) }))
            }
        }

        fun deliver(topic: String, message: JsonObject) = subscriptions.filterValues { it == topic }.keys.forEach { id ->
            send("MESSAGE", mapOf("destination" to topic, "subscription" to id,
                "message-id" to lastFrameId.incrementAndGet().toString(), "content-type" to "application/json"), message.toString())
        }

        private fun send(command: String, headers: Map<String, String>, body: String = "") {
            socket.send(command + "\n" + headers.entries.joinToString("") { "${it.key}:${it.value}\n" } + "\n" + body + "\u0000")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            connections -= this
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            connections -= this
        }
    }

    companion object {
        const val OutgoingChannel = "/app/chat"
        private val ConfigPath = Regex("/aid/\\d+/rest/json/v1/getAsyncChatConfig")

        /** The agent's picture: a plain teal square. */
        private val avatar: ByteArray by lazy {
            val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply { color = java.awt.Color(0x00796B); fillRect(0, 0, 64, 64); dispose() }
            ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }
    }
}
