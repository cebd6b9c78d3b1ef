// Local replacement messenger server (test scope): deployment configs by deployment id, a websocket messaging endpoint whose agent side a test or the start drives, and each conversation's history.
package stubs.messenger

import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Serves GET /deployments/<id>/config (404 for an unknown id), the websocket
 * /deployments/<id>/messaging?token=<token> (403 unless Active and the messenger enabled), one
 * conversation per token, and GET /deployments/<id>/history?token=<token>: the conversation's
 * messages, both sides, oldest first (none once it ended). Each visitor message is confirmed to the
 * visitor ("received"), then goes to [agent] when set, else waits for [awaitVisitorMessage]; the
 * agent answers through [Conversation.reply] and [Conversation.end].
 */
class MessengerServer {
    data class Deployment(
        val id: String,
        val active: Boolean = true,
        val messengerEnabled: Boolean = true,
        val languages: List<String> = listOf("en-us"),
        val defaultLanguage: String = languages.first(),
        val primaryColor: String = "#1565c0",
    )

    inner class Conversation(val deploymentId: String, val token: String) {
        @Volatile internal var socket: WebSocket? = null

        /** What a history request answers: the messages that reached either side. */
        internal val messages = CopyOnWriteArrayList<Map<String, Any>>()

        fun reply(text: String, agentName: String = "Agent") {
            val frame = mapOf(
                "type" to "message", "id" to UUID.randomUUID().toString(), "text" to text,
                "timestamp" to System.currentTimeMillis(), "agentName" to agentName,
            )
            send(frame)
            messages.add(frame)
        }

        /** Ends the conversation: the visitor is told, and the token's next connection starts anew. */
        fun end() {
            conversations.remove(token, this)
            send(mapOf("type" to "end"))
            socket?.close(1000, "agent")
        }

        private fun send(frame: Map<String, Any>) =
            check(socket?.send(gson.toJson(frame)) == true) { "The visitor is not connected" }
    }

    class VisitorMessage(val conversation: Conversation, val id: String, val text: String)

    /** When set, it gets each visitor message (on the server's thread) instead of the queue. */
    @Volatile var agent: ((VisitorMessage) -> Unit)? = null

    private val server = MockWebServer()
    private val gson = Gson()
    private val deployments = ConcurrentHashMap<String, Deployment>()
    private val conversations = ConcurrentHashMap<String, Conversation>()
    private val visitorMessages = LinkedBlockingQueue<VisitorMessage>()

    /** The base URL to give LocalHost.baseUrl. */
    val url: String get() = server.url("/").toString()

    fun register(deployment: Deployment) {
        deployments[deployment.id] = deployment
    }

    fun start() = apply {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
                val path = url.pathSegments
                val deployment = path.takeIf { it.size == 3 && it[0] == "deployments" }
                    ?.let { deployments[it[1]] } ?: return MockResponse().setResponseCode(404)
                return when (path[2]) {
                    "config" -> MockResponse().setHeader("Content-Type", "application/json")
                        .setBody(gson.toJson(deployment.toJson()))
                    "history" -> MockResponse().setHeader("Content-Type", "application/json")
                        .setBody(gson.toJson(url.queryParameter("token")?.let { conversations[it]?.messages }.orEmpty()))
                    "messaging" -> {
                        val token = url.queryParameter("token")
                        when {
                            !deployment.active || !deployment.messengerEnabled -> MockResponse().setResponseCode(403)
                            token.isNullOrEmpty() -> MockResponse().setResponseCode(400)
                            else -> MockResponse().withWebSocketUpgrade(
                                visitorSide(conversations.getOrPut(token) { Conversation(deployment.id, token) })
                            )
                        }
                    }
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
    }

    fun shutdown() = server.shutdown()

    fun awaitVisitorMessage(seconds: Long = 5): VisitorMessage =
        visitorMessages.poll(seconds, TimeUnit.SECONDS) ?: throw AssertionError("No visitor message in $seconds s")

    private fun visitorSide(conversation: Conversation) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            conversation.socket = webSocket
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = gson.fromJson(text, JsonObject::class.java)
            if (frame.get("type")?.asString != "message") return
            val message = VisitorMessage(conversation, frame.get("id").asString, frame.get("text").asString)
            conversation.messages.add(mapOf(
                "id" to message.id, "text" to message.text, "timestamp" to System.currentTimeMillis(), "fromVisitor" to true,
            ))
            webSocket.send(gson.toJson(mapOf("type" to "received", "id" to message.id)))
            val agent = agent
            if (agent != null) agent(message) else visitorMessages.add(message)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            if (conversation.socket === webSocket) conversation.socket = null
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (conversation.socket === webSocket) conversation.socket = null
        }
    }

    private fun Deployment.toJson() = mapOf(
        "id" to id, "version" to "1", "languages" to languages, "defaultLanguage" to defaultLanguage,
        "apiEndpoint" to url, "status" to if (active) "Active" else "Inactive",
        "messenger" to mapOf(
            "enabled" to messengerEnabled,
            "apps" to mapOf("conversations" to mapOf("title" to "", "autoStart" to mapOf("enabled" to false))),
            "styles" to mapOf("primaryColor" to primaryColor),
            "launcherButton" to mapOf("visibility" to "none"),
            "fileUpload" to mapOf("allowedMediaTypes" to emptyList<String>()),
        ),
        "journeyEvents" to mapOf("enabled" to false), "auth" to mapOf("enabled" to false),
    )
}
