// Local replacement for the bot server (test scope): HTTP on this machine, on okhttp's MockWebServer, answering the bot client over the knowledge base in knowledge-base.json beside this file.
package stubs.bot

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/*
 * Protocol. Paths are relative to the bot account's base URI (any path prefix is accepted); every
 * parameter is in the query; any method; answers are JSON with status 200.
 *
 * api/configuration/v1/get     account, kb, apiKey          -> BotChatSettings (the knowledge base's "configuration")
 * api/user/v1/token            userId                       -> {"userId", "userChanged"}: a known id is kept
 *                                                              (false), a blank or unknown one gets a new id (true)
 * api/conversation/v1/create   userId, entities, (account, kb, apiKey, context, textOnly) -> {"id"}
 * api/conversation/v1/statement  statement | postback, buttonText, entities, src, id -> StatementResponse:
 *      postback NEW_MESSAGE:<articleId> -> that article; FEEDBACK_<positive|negative>:<articleId> -> records the
 *      feedback, answers the thanks text; a statement (recorded with its src) -> the best word-overlap match:
 *      one article  -> responseType normal|carousel, text (body, {NAME} filled from entities), statement (title),
 *                      articleId, articleMeta{visibility, chatEscalationAction, transformedTitle},
 *                      feedbackMeta{isEnabled}, items (carousel: [{title, subtitle, persistentOptions}])
 *      several tie  -> multichoice, persistentOptions [{text: title, postback: NEW_MESSAGE:<id>, kind: inlineChoice}],
 *                      optionsKind inlineChoice
 *      none         -> fallback text, articleId "0", quickOptions [{text, kind: channel, nRchannel: NRChannel}]
 *      entities the article needs and the conversation lacks -> missingClientEntities, missingEntities [names];
 *      the client resends with entities = JSON [{"name", "value"}] (also accepted at create)
 * api/conversation/v1/article  articleId, id                -> StatementResponse of that article, as above
 * api/feedback/v1/send         articleId, type (positive|negative), reason, userText, prevEventId, kb, text, id
 *                                                           -> {"result": true, "newEventId"}; {"result": false} for
 *                                                              another type, no article or an unknown prevEventId
 * api/feedback/v1/timed        id                           -> feedbackResponse: text feedbackText, quickOptions
 *                                                              Yes/No (kind feedback, postback FEEDBACK_<type>:<last article>)
 * api/channeling/v1/get        articleId, clientState, kb, account, text, context, id
 *                                                           -> {"channels": [NRChannel]}: the article's, or the defaults;
 *                                                              channel "1" ticket, "3" chat, "4" URL, "5" phone (linkUrl)
 * api/channeling/v1/report     type, apiName, articleId, statement, id -> {} (recorded)
 * api/autocomplete/v1/get      text, max (5), id            -> [{"words": title, "articleId"}]: titles holding the
 *                                                              typed words, the last one as a prefix
 * A missing or unknown conversation id answers
 *   {"statement": <statement|postback>, "error": {"errorCode": "conversation_error", "reason": "Conversation_not_found"}}
 * ("statement" keeps StatementResponse.isEmpty() false, so ConversationEngine reads the error and recreates).
 */
class BotServer(knowledgeBase: File = File("stubs/servers/stubs/bot/knowledge-base.json")) {
    class Feedback(
        val conversationId: String, val articleId: String, val type: String, val reason: String?,
        val userText: String?, val prevEventId: String?, val eventId: String
    )

    private class Conversation(val id: String, val entities: MutableMap<String, String>) {
        @Volatile var lastArticleId = "0"
    }

    private val gson = Gson()
    private val kb: JsonObject = knowledgeBase.reader().use { JsonParser.parseReader(it).asJsonObject }
    private val articles = kb.getAsJsonArray("articles").map { it.asJsonObject }
    private val configuration = kb.getAsJsonObject("configuration")
    private val feedbackTexts = configuration.getAsJsonObject("feedback")
    private val server = MockWebServer()
    private val conversations = ConcurrentHashMap<String, Conversation>()
    private val users = ConcurrentHashMap.newKeySet<String>()
    private val events = ConcurrentHashMap.newKeySet<String>()
    private val ids = AtomicInteger()

    /** Every accepted feedback, instant and timed, in order. */
    val feedback: MutableList<Feedback> = CopyOnWriteArrayList()
    /** Every question asked as a statement, with the input it came from (src). */
    val questions: MutableList<Pair<String, String?>> = CopyOnWriteArrayList()
    /** Every channeling report: its query parameters. */
    val channelingReports: MutableList<Map<String, String>> = CopyOnWriteArrayList()
    val conversationIds: Set<String> get() = conversations.keys.toSet()
    val url: String get() = server.url("/").toString()

    fun start(): BotServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start()
        return this
    }

    fun shutdown() = server.shutdown()

    /** Forgets every conversation, as a restarted server would. */
    fun expireConversations() = conversations.clear()

    private val routes: Map<String, (Conversation, (String) -> String?) -> JsonElement> = mapOf(
        "conversation/v1/statement" to ::statement,
        "conversation/v1/article" to { c, q -> article(c, q("articleId")) },
        "feedback/v1/send" to ::feedback,
        "feedback/v1/timed" to { c, _ -> timedFeedback(c) },
        "channeling/v1/get" to { _, q -> obj("channels" to channels(find(q("articleId"))?.get("channels"))) },
        "channeling/v1/report" to { c, q -> channelingReports += report(c, q); JsonObject() },
        "autocomplete/v1/get" to { _, q -> autocomplete(q("text") ?: "", q("max")?.toIntOrNull() ?: 5) },
    )

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val q = { name: String -> url.queryParameter(name)?.takeIf { it.isNotBlank() && it != "null" } }
        val route = url.encodedPath.substringAfterLast("/api/")
        val body = when (route) {
            "configuration/v1/get" -> configuration
            "user/v1/token" -> token(q("userId"))
            "conversation/v1/create" -> create(q("entities"))
            else -> {
                val handler = routes[route] ?: return MockResponse().setResponseCode(404)
                conversations[q("id") ?: ""]?.let { handler(it, q) } ?: obj(
                    "statement" to (q("statement") ?: q("postback") ?: ""),
                    "error" to obj("errorCode" to "conversation_error", "reason" to "Conversation_not_found")
                )
            }
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body))
    }

    private fun token(userId: String?): JsonElement {
        if (userId != null && userId in users) return obj("userId" to userId, "userChanged" to false)
        val newId = "user-${ids.incrementAndGet()}"
        users += newId
        return obj("userId" to newId, "userChanged" to true)
    }

    private fun create(entities: String?): JsonElement {
        val conversation = Conversation(UUID.randomUUID().toString(), ConcurrentHashMap(entities(entities)))
        conversations[conversation.id] = conversation
        return obj("id" to conversation.id)
    }

    private fun statement(c: Conversation, q: (String) -> String?): JsonElement {
        c.entities += entities(q("entities"))
        q("statement")?.let { questions += it to q("src") }
        val postback = q("postback") ?: ""
        val kind = postback.substringBefore(':')
        return when {
            kind == "NEW_MESSAGE" -> article(c, postback.substringAfter(':'))
            kind.startsWith("FEEDBACK_") -> {
                record(c, postback.substringAfter(':'), kind.substringAfter('_'), null, null, null)
                obj("statement" to q("buttonText"), "responseType" to "normal",
                    "text" to feedbackTexts.getAsJsonObject("feedbackConfig")["instantFeedbackGeneralReplyText"])
            }
            else -> match(c, q("statement") ?: q("buttonText") ?: "")
        }
    }

    private fun match(c: Conversation, question: String): JsonElement {
        val asked = words(question)
        val scores = articles.associateWith { article ->
            val phrasings = article.getAsJsonArray("phrasings")?.joinToString(" ") { it.asString } ?: ""
            (asked intersect words(article.str("title") + " " + phrasings)).size
        }.filterValues { it > 0 }
        val best = scores.values.maxOrNull() ?: return obj(
            "statement" to question, "responseType" to "normal", "text" to kb["fallback"], "articleId" to "0",
            "quickOptions" to JsonArray().apply {
                channels(kb["defaultChannels"]).forEach {
                    add(obj("text" to it.asJsonObject["buttonText"], "kind" to "channel", "nRchannel" to it))
                }
            })
        val top = scores.filterValues { it == best }.keys
        if (top.size == 1) return articleAnswer(c, top.first())
        return obj(
            "statement" to question, "responseType" to "multichoice", "text" to kb["multichoice"],
            "optionsKind" to "inlineChoice",
            "persistentOptions" to JsonArray().apply {
                top.forEach { add(obj("text" to it.str("title"), "postback" to "NEW_MESSAGE:${it.str("id")}", "kind" to "inlineChoice")) }
            })
    }

    private fun article(c: Conversation, id: String?): JsonElement = find(id)?.let { articleAnswer(c, it) } ?: obj(
        "statement" to (id ?: "0"), "error" to obj("errorCode" to "article_error", "reason" to "Article_not_found")
    )

    private fun articleAnswer(c: Conversation, article: JsonObject): JsonElement {
        val id = article.str("id")
        val title = article.str("title")
        val missing = article.getAsJsonArray("entities")?.map { it.asString }?.filter { it !in c.entities }.orEmpty()
        if (missing.isNotEmpty()) return obj(
            "statement" to title, "responseType" to "missingClientEntities", "articleId" to id,
            "text" to kb.str("missingEntities") + missing.joinToString(", "), "missingEntities" to gson.toJsonTree(missing)
        )
        c.lastArticleId = id
        val text = c.entities.entries.fold(article.str("body")) { body, (name, value) -> body.replace("{$name}", value) }
        return obj(
            "statement" to title, "text" to text, "articleId" to id,
            "responseType" to if (article.has("items")) "carousel" else "normal",
            "items" to article["items"],
            "articleMeta" to obj("visibility" to 0xFF, "chatEscalationAction" to 1, "transformedTitle" to title),
            "feedbackMeta" to obj("isEnabled" to (article["feedback"]?.asBoolean ?: true))
        )
    }

    private fun feedback(c: Conversation, q: (String) -> String?): JsonElement {
        val type = q("type")?.takeIf { it == "positive" || it == "negative" }
        val article = find(q("articleId"))
        val prevEventId = q("prevEventId")
        if (type == null || article == null || prevEventId != null && prevEventId !in events) return obj("result" to false)
        return obj("result" to true, "newEventId" to record(c, article.str("id"), type, q("reason"), q("userText"), prevEventId))
    }

    private fun record(c: Conversation, articleId: String, type: String, reason: String?, userText: String?, prevEventId: String?): String {
        val eventId = "event-${ids.incrementAndGet()}"
        events += eventId
        feedback += Feedback(c.id, articleId, type, reason, userText, prevEventId, eventId)
        return eventId
    }

    private fun timedFeedback(c: Conversation): JsonElement {
        val config = feedbackTexts.getAsJsonObject("feedbackConfig")
        return obj(
            "responseType" to "feedbackResponse", "text" to feedbackTexts["feedbackText"], "articleId" to c.lastArticleId,
            "quickOptions" to JsonArray().apply {
                listOf("positive" to "positiveButtonText", "negative" to "negativeButtonText").forEach { (type, text) ->
                    add(obj("text" to config[text], "postback" to "FEEDBACK_$type:${c.lastArticleId}", "kind" to "feedback"))
                }
            })
    }

    private fun report(c: Conversation, q: (String) -> String?): Map<String, String> =
        listOf("type", "apiName", "articleId", "statement").mapNotNull { key -> q(key)?.let { key to it } }.toMap() +
            ("id" to c.id)

    private fun autocomplete(text: String, max: Int): JsonElement {
        val typed = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
        if (typed.isEmpty()) return JsonArray()
        return gson.toJsonTree(articles.filter { article ->
            val titleWords = article.str("title").lowercase().split(Regex("[^\\p{L}\\p{N}]+"))
            typed.dropLast(1).all { it in titleWords } && titleWords.any { it.startsWith(typed.last()) }
        }.take(max).map { mapOf("words" to it.str("title"), "articleId" to it.str("id")) })
    }

    private fun channels(names: JsonElement?): JsonArray = JsonArray().apply {
        (names ?: kb["defaultChannels"]).asJsonArray.forEach { add(kb.getAsJsonObject("channels")[it.asString]) }
    }

    private fun find(id: String?) = articles.firstOrNull { it.str("id") == id }

    private fun entities(json: String?): Map<String, String> = json?.let { JsonParser.parseString(it).asJsonArray }
        ?.map { it.asJsonObject }?.filter { it.has("name") && it.has("value") }
        ?.associate { it.str("name") to it.str("value") }.orEmpty()

    /** Lower-case words of three letters or more, stop words left out, a plural s dropped. */
    private fun words(text: String): Set<String> = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+"))
        .filter { it.length >= 3 && it !in stopWords }.map { if (it.length > 3) it.removeSuffix("s") else it }.toSet()

    private fun JsonObject.str(name: String): String = get(name).asString

    private fun obj(vararg fields: Pair<String, Any?>) = JsonObject().apply {
        fields.forEach { (name, value) ->
            when (value) {
                null -> {}
                is JsonElement -> add(name, value)
                else -> add(name, gson.toJsonTree(value))
            }
        }
    }

    private companion object {
        val stopWords = setOf("the", "and", "how", "can", "you", "your", "are", "what", "does", "for", "with", "who", "which", "this", "that", "please")
    }
}
