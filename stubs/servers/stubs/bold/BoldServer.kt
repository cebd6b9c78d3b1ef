// The live-chat server: a small working replacement for the live-chat service that integration.bold talks to (visitor calls, events, the three upload steps), with an operator side that a test drives.
package stubs.bold

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Serves one account, whose visitors use [apiKey]. Visitor calls are JSON POSTs to
 * /aid/{account}/visitor/v1/{method} with "Authorization: Bearer {apiKey}", answered with a JSON
 * object ({"Error": reason} when refused). A chat's events are long-polled with getEvents. Uploads:
 * POST /aid/{account}/account-id/{account}/v1/files gives a token and an upload URL, a multipart
 * POST to that URL takes the content, PUT …/v1/files/{token} attaches the file to the chat.
 */
class BoldServer(val accountId: Long = 1000, secret: String = "visitor-secret") : Dispatcher() {
    val apiKey = "$accountId::$secret"

    class Operator(val name: String, val departments: Set<Long>)

    class Chat(val id: Long, val clientId: Long, val visitorId: Long) {
        var language = "en"
        var status = "created"
        var position = -1
        var operator: Operator? = null
        var visitorTyping = false
        val answers = mutableMapOf<String, String?>()
        val survey = mutableMapOf<String, String?>()
        val transcript = mutableListOf<String>()
        val files = mutableMapOf<String, ByteArray>()
        internal val events = mutableListOf<Map<String, Any?>>()
    }

    private class Upload(val chat: Chat, val name: String, val size: Int, var content: ByteArray? = null)

    val departments = linkedMapOf(1L to "Sales", 2L to "Support")
    val operators = mutableListOf<Operator>()
    val chats = mutableMapOf<Long, Chat>()
    val queue = mutableListOf<Chat>()
    /** How many chats may wait for an operator; a chat created beyond it finds the service unavailable. */
    var maxQueue = Int.MAX_VALUE
    /** Emails sent: address to text. */
    val outbox = mutableListOf<Pair<String, String>>()
    /** Messages left on the unavailable form. */
    val offlineMessages = mutableListOf<Map<String, String?>>()
    val settings = mapOf("EnableFileTransfer" to "true", "ShowTranscriptButton" to "true")
    val branding = mapOf(
        "en" to mapOf("api#prechat#intro" to "Welcome! Tell us who you are.", "api#chat#ended" to "The chat has ended.",
            "api#postchat#intro" to "How did we do?", "api#unavailable#intro" to "No one is here. Leave a message."),
        "fr" to mapOf("api#prechat#intro" to "Bienvenue ! Dites-nous qui vous êtes.", "api#chat#ended" to "La discussion est terminée.",
            "api#postchat#intro" to "Comment était-ce ?", "api#unavailable#intro" to "Personne n'est là. Laissez un message.")
    )

    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private val uploads = mutableMapOf<String, Upload>()
    private var lastId = 100L
    private var closed = false
    private val gson = Gson()
    private val web = MockWebServer().also { it.dispatcher = this; it.start() }

    /** The base URL for the SDK's fixed-host setting. */
    val url: String get() = web.url("/").toString()

    fun close() {
        lock.withLock { closed = true; changed.signalAll() }
        web.shutdown()
    }

    // The operator side.

    fun operatorOnline(name: String, vararg departments: Long) = lock.withLock { operators += Operator(name, departments.toSet()) }

    fun operatorOffline(name: String) = lock.withLock { operators.removeAll { it.name == name } }

    /** The operator takes the chat from the queue. */
    fun accept(chatId: Long, operatorName: String) = lock.withLock {
        val chat = chats.getValue(chatId)
        check(queue.remove(chat)) { "chat $chatId is not waiting" }
        chat.operator = operators.first { it.name == operatorName }
        chat.status = "active"
        chat.post("Event" to "accepted", "Operator" to mapOf("Name" to operatorName))
        moveQueue()
    }

    fun typing(chatId: Long, typing: Boolean) = lock.withLock { chats.getValue(chatId).post("Event" to "typing", "Typing" to typing) }

    fun say(chatId: Long, text: String) = lock.withLock {
        val chat = chats.getValue(chatId)
        val name = chat.operator!!.name
        chat.transcript += "$name: $text"
        chat.post("Event" to "message", "MessageID" to ++lastId, "Text" to text, "Sender" to name)
    }

    fun end(chatId: Long) = lock.withLock { end(chats.getValue(chatId), "Operator") }

    // The visitor side.

    override fun dispatch(request: RecordedRequest): MockResponse = lock.withLock {
        val path = request.requestUrl!!.pathSegments
        val account = path.getOrNull(1)?.toLongOrNull()
        when {
            path.size == 2 && path[0] == "upload" -> receive(path[1], request)
            account != accountId -> MockResponse().setResponseCode(404)
            path.getOrNull(2) == "visitor" ->
                if (request.getHeader("Authorization") != "Bearer $apiKey") MockResponse().setResponseCode(401)
                else json(visitor(path.last(), gson.fromJson(request.body.readUtf8(), JsonObject::class.java)))
            path.getOrNull(5) == "files" && request.method == "POST" -> uploadUrl(gson.fromJson(request.body.readUtf8(), JsonObject::class.java))
            path.getOrNull(5) == "files" && request.method == "PUT" -> attach(path.last())
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun visitor(method: String, body: JsonObject): Map<String, Any?> {
        if (method == "getAvailability") {
            val department = body["DepartmentID"].asLong
            return if (available(department)) mapOf("Available" to true) else mapOf("Available" to false, "Reason" to "ServiceUnavailable")
        }
        if (method == "getDepartments")
            return mapOf("Departments" to departments.filterKeys(::available).map { mapOf("Name" to it.value, "DepartmentID" to it.key.toString(), "Language" to "en") })
        if (method == "createChat") return create(body)
        val chat = chats[body["ChatID"].asLong]?.takeIf { it.clientId == body["ClientID"].asLong } ?: return mapOf("Error" to "not_found_error")
        return when (method) {
            "startChat" -> start(chat, body["Fields"].strings())
            "sendMessage" -> {
                if (chat.status != "queued" && chat.status != "active") return mapOf("Error" to "illegal_state_error")
                chat.transcript += "Visitor: ${body["Text"].asString}"
                mapOf("MessageID" to body["MessageID"].asLong, "Time" to System.currentTimeMillis())
            }
            "typing" -> mapOf<String, Any?>().also { chat.visitorTyping = body["Typing"].asBoolean; changed.signalAll() }
            "submitForm" -> submit(chat, body["Form"].asString, body["Fields"].strings() ?: emptyMap())
            "changeLanguage" -> {
                val language = body["Language"].asString
                val texts = branding[language] ?: return mapOf("Error" to "not_found_error")
                chat.language = language
                mapOf("Language" to language, "Branding" to texts, "Field" to languageField(language))
            }
            "endChat" -> mapOf<String, Any?>().also { end(chat, body["Reason"].asString) }
            "getEvents" -> {
                val since = body["Since"].asInt
                var wait = TimeUnit.SECONDS.toNanos(2)
                while (chat.events.size <= since && wait > 0 && !closed) wait = changed.awaitNanos(wait)
                mapOf("Events" to chat.events.drop(since), "Next" to chat.events.size)
            }
            else -> mapOf("Error" to "not_found_error")
        }
    }

    private fun create(body: JsonObject): Map<String, Any?> {
        val chat = Chat(++lastId, ++lastId, body["VisitorID"].asLong.takeIf { it > 0 } ?: ++lastId)
        chats[chat.id] = chat
        val data = body["Data"].strings().orEmpty()
        chat.answers += data
        data["language"]?.takeIf { it in branding }?.let { chat.language = it }
        val params = body["Params"].strings().orEmpty()
        val answer = mutableMapOf<String, Any?>("ChatID" to chat.id, "ClientID" to chat.clientId, "VisitorID" to chat.visitorId)
        if (params["IncludeBrandingValues"] == "true") answer["Branding"] = branding[chat.language]
        if (params["IncludeChatWindowSettings"] == "true") answer["Settings"] = settings
        val department = data["department"]?.toLongOrNull() ?: 0
        when {
            !available(department) || queue.size >= maxQueue -> {
                chat.status = "unavailable"
                answer["Unavailable"] = mapOf("Reason" to "ServiceUnavailable", "Form" to unavailableForm())
            }
            !body["SkipPreChat"].asBoolean -> answer["PreChat"] = preChatForm(chat)
        }
        return answer
    }

    /** Queues a created chat, with its pre-chat answers when given. */
    private fun start(chat: Chat, answers: Map<String, String?>?): Map<String, Any?> {
        if (chat.status != "created") return mapOf("Error" to "illegal_state_error")
        answers?.let { invalid(preChatForm(chat), it) }?.let { return mapOf("Error" to it) }
        answers?.let { chat.answers += it }
        chat.status = "queued"
        queue += chat
        moveQueue()
        return mapOf("Started" to true)
    }

    private fun submit(chat: Chat, form: String, answers: Map<String, String?>): Map<String, Any?> {
        val fields = when (form) {
            "postchat" -> postChatForm()
            "unavailability" -> unavailableForm()
            "email" -> mapOf("fields" to listOf(field("email", "Email", "api#chat#email", true)))
            else -> return mapOf("Error" to "not_found_error")
        }
        invalid(fields, answers)?.let { return mapOf("Error" to it) }
        val email = answers["email"]?.takeIf { it.isNotBlank() }
        when (form) {
            "postchat" -> chat.survey += answers
            "unavailability" -> offlineMessages += answers
        }
        if (form != "unavailability") email?.let { outbox += it to chat.transcript.joinToString("\n") }
        return mapOf("TranscriptEmail" to email.takeIf { form != "unavailability" })
    }

    private fun end(chat: Chat, reason: String) {
        if (chat.status != "queued" && chat.status != "active") return
        chat.status = "ended"
        queue.remove(chat)
        chat.post("Event" to "ended", "Reason" to reason, "PostChat" to postChatForm())
        moveQueue()
    }

    /** Tells each waiting chat whose place changed how many chats are ahead of it. */
    private fun moveQueue() = queue.forEachIndexed { position, chat ->
        if (chat.position != position) {
            chat.position = position
            chat.post("Event" to "queue", "Position" to position, "UnavailableFormEnabled" to true)
        }
    }

    private fun available(department: Long) = operators.any { department == 0L || department in it.departments }

    private fun Chat.post(vararg event: Pair<String, Any?>) {
        events += mapOf("Time" to System.currentTimeMillis(), *event)
        changed.signalAll()
    }

    // Uploads.

    private fun uploadUrl(body: JsonObject): MockResponse {
        val chat = chats[body["chatId"].asString.toLong()]?.takeIf { it.clientId.toString() == body["clientId"].asString && it.status != "ended" }
            ?: return MockResponse().setResponseCode(404)
        val token = "t${++lastId}"
        uploads[token] = Upload(chat, body["fileName"].asString, body["fileSize"].asString.toInt())
        return json(mapOf("token" to token, "uploadUrl" to "https://upload.boldchat.com/upload/$token"))
    }

    private fun receive(token: String, request: RecordedRequest): MockResponse {
        val upload = uploads[token] ?: return MockResponse().setResponseCode(404)
        val boundary = request.getHeader("Content-Type")!!.substringAfter("boundary=")
        MultipartReader(request.body, boundary).use { reader ->
            upload.content = reader.nextPart()?.use { it.body.readByteArray() }
        }
        return MockResponse().setResponseCode(if (upload.content?.size == upload.size) 200 else 400)
    }

    private fun attach(token: String): MockResponse {
        val upload = uploads.remove(token)?.takeIf { it.content != null } ?: return MockResponse().setResponseCode(404)
        upload.chat.files[upload.name] = upload.content!!
        upload.chat.transcript += "Visitor sent ${upload.name}"
        return MockResponse()
    }

    // Forms: {"fields": [{"key", "type", "labelBrandingKey", "required", "value", "options": [{"value", "nameBrandingKey"}]}], "trackPrefix"}.

    private fun field(key: String, type: String, label: String, required: Boolean = false, value: String? = null, options: Map<String, String>? = null) =
        mapOf("key" to key, "type" to type, "labelBrandingKey" to label, "required" to required, "value" to value,
            "options" to options?.map { mapOf("value" to it.key, "nameBrandingKey" to it.value) })

    private fun languageField(language: String) =
        field("language", "Select", "api#prechat#language", value = language, options = branding.keys.associateWith { "api#language#$it" })

    private fun preChatForm(chat: Chat) = mapOf("trackPrefix" to "Pre Chat ", "fields" to listOf(
        field("name", "Text", "api#prechat#name", true, chat.answers["name"]),
        field("email", "Email", "api#prechat#email", value = chat.answers["email"]),
        field("department", "Select", "api#prechat#department", options = departments.mapKeys { it.key.toString() }),
        languageField(chat.language)
    ))

    private fun postChatForm() = mapOf("trackPrefix" to "Post Chat ", "fields" to listOf(
        field("email", "Email", "api#chat#email_transcript"),
        field("overall", "Select", "api#postchat#overall", options = (1..5).associate { "$it" to "$it" }),
        field("comments", "Text", "api#postchat#comments")
    ))

    private fun unavailableForm() = mapOf("fields" to listOf(
        field("email", "Email", "api#unavailable#email", true),
        field("message", "Text", "api#unavailable#message", true)
    ))

    /** Why the answers don't fill the form, or null. */
    @Suppress("UNCHECKED_CAST")
    private fun invalid(form: Map<String, Any?>, answers: Map<String, String?>): String? {
        for (field in form["fields"] as List<Map<String, Any?>>) {
            val value = answers[field["key"]]
            if (field["required"] == true && value.isNullOrBlank()) return "missing_params_error"
            if (field["type"] == "Email" && !value.isNullOrBlank() && !Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(value)) return "invalid_email_error"
        }
        return null
    }

    private fun JsonElement?.strings(): Map<String, String?>? = (this as? JsonObject)?.entrySet()
        ?.filter { it.value.isJsonPrimitive || it.value.isJsonNull }?.associate { it.key to it.value.takeIf { v -> !v.isJsonNull }?.asString }

    private fun json(body: Map<String, Any?>) = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body))
}
