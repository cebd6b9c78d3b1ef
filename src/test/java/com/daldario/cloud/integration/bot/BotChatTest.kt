/*
 * Exercises the bot engine against a local BotServer, with an account whose domain is that
 * server's URL. Every listener call and every callback result goes onto one queue, events, and
 * next() takes the oldest entry while idling the main looper, casting it to the type the caller
 * expects. Each test therefore has to consume events in exactly the order the engine produces
 * them. started() prepares an engine, waits for its settings, then calls create and waits for the
 * session string; ask and request post a request and return the next event. The server is shut
 * down after each test.
 */
package com.daldario.cloud.integration.bot

import android.os.Looper
import com.daldario.cloud.core.utils.Completion
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.network.OnDataResponse
import com.daldario.cloud.core.utils.network.Response
import com.daldario.cloud.integration.bot.models.ApprovalResponse
import com.daldario.cloud.integration.bot.models.ChannelingRequest
import com.daldario.cloud.integration.bot.models.ChannelsList
import com.daldario.cloud.integration.bot.models.Channels
import com.daldario.cloud.integration.bot.models.Entity
import com.daldario.cloud.integration.bot.models.FeedbackRequest
import com.daldario.cloud.integration.bot.models.NRAction
import com.daldario.cloud.integration.bot.models.OnStatementResponse
import com.daldario.cloud.integration.bot.models.PersonalInfoRequest
import com.daldario.cloud.integration.bot.models.PostbackRequest
import com.daldario.cloud.integration.bot.models.StatementFactory
import com.daldario.cloud.integration.bot.models.StatementRequest
import com.daldario.cloud.integration.bot.models.StatementResponse
import com.daldario.cloud.integration.bot.utils.EntitiesProvider
import com.daldario.cloud.integration.core.configuration.ChatSettings
import com.daldario.cloud.integration.utils.ChatEngineFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.bot.BotServer
import java.lang.reflect.Type
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BotChatTest {
    /**
     * Started as each test instance is built, so every test gets its own server and its own
     * conversation ids.
     */
    private val server = BotServer().start()
    /**
     * The same account object is passed to every started() call; the returning-user test reads the
     * userId left on it after the first start.
     */
    private val account = BotAccount("key").apply {
        domain = server.url
        account = "acme"
        knowledgeBase = "support"
    }
    /** What the listener and the callbacks got, in order. */
    private val events = LinkedBlockingQueue<Any>()
    private val listener = object : BotChatListener {
        override fun onSessionCreated(sessionId: String?) {
            // Sessions go onto the queue as strings with a "session " prefix, and tests compare
            // them against the server's conversation ids.
            events += "session $sessionId"
        }

        override fun onResponse(response: StatementResponse) {
            events += response
        }

        override fun onConfiguration(settings: ChatSettings) {
            events += settings
        }

        override fun onError(error: NRError) {
            events += error
        }
    }
    /** Statement answers come as the StatementResponse, other requests' answers as the Response. */
    private val callback = object : OnStatementResponse {
        override fun onResponse(response: StatementResponse) {
            events += response
        }

        override fun onResponse(response: Response<StatementResponse>) {
            // Unwraps the data; a response without data throws here instead of queueing.
            events += response.data!!
        }

        override fun onError(error: NRError) {
            events += error
        }
    }

    @After
    fun stop() = server.shutdown()

    /** The next event, callbacks on the main looper included. */
    private inline fun <reified T> next(): T {
        // 200 polls of up to 50 ms each give the engine about 10 s.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            // T is reified, so the cast is checked here; an event of another type fails with a
            // ClassCastException instead of being skipped.
            events.poll(50, TimeUnit.MILLISECONDS)?.let { return it as T }
        }
        throw AssertionError("no ${T::class.simpleName} came")
    }

    /** A bot engine as the SDK creates it, prepared, with a conversation. */
    private fun started(botAccount: BotAccount = account): BotEngine {
        val chat = ChatEngineFactory.Default().create(RuntimeEnvironment.getApplication(), BotEngine::class.java)
        chat.chatListener = listener
        chat.prepare(botAccount)
        // The settings event arrives before create is called, so the session string is the next
        // event after create.
        next<BotChatSettings>()
        chat.create()
        next<String>()
        return chat
    }

    private fun BotEngine.ask(request: StatementRequest): StatementResponse {
        // The answer comes through callback into the same queue, so it is the next event only if
        // nothing else is pending.
        postStatement(request, callback)
        return next()
    }

    private fun <T> BotEngine.request(request: StatementRequest, type: Class<T>): T {
        // The Class given by the caller becomes the response type that the reply is parsed into.
        postRequest(request, object : OnDataResponse<T> {
            override val type: Type = type
            override fun onResponse(response: Response<T>) {
                events += response.data!!
            }
        })
        // type.cast checks the queued event against that Class at run time.
        return type.cast(next<Any>())
    }

    @Test
    fun answersStatementsFromTheKnowledgeBase() {
        // Builds the engine by hand instead of through started(), so the settings event can be
        // inspected.
        val chat = ChatEngineFactory.Default().create(RuntimeEnvironment.getApplication(), BotEngine::class.java)
        chat.chatListener = listener
        chat.prepare(account)
        val settings = next<BotChatSettings>()
        assertEquals(true, settings.enabled)
        assertEquals("1", settings.welcomeArticleId)
        assertEquals(3, settings.getFAQs()!!.persistentOptions.size)
        chat.create()
        val session = next<String>()
        // After create the server holds exactly one conversation, and its id is the session that
        // was reported.
        assertEquals("session ${server.conversationIds.single()}", session)
        assertTrue(chat.isActive())

        chat.postMessage("I forgot my password")
        assertEquals("Open Settings, choose Account, then Reset password. We send a link to your e-mail address.", next<StatementResponse>().text)
        chat.postMessage("When are you open?")
        next<StatementResponse>().let {
            assertEquals("5", it.articleId)
            assertEquals("We are open Monday to Friday, 9:00 to 17:00.", it.text)
        }
        chat.postMessage("Do you sell bicycles?")
        next<StatementResponse>().let {
            // Article "0" marks a question with no answer; it comes with two quick options and
            // channel options.
            assertEquals("0", it.articleId)
            assertTrue(it.text.startsWith("Sorry, I have no answer"))
            assertEquals(listOf("Open a ticket", "Chat with an agent"), it.quickOptions.map { option -> option.text })
            assertTrue(it.optionsHandler.hasChannelOptions())
        }
    }

    @Test
    fun startsAConversationForAReturningUser() {
        started()
        val known = account.userId
        val returning = BotAccount("key").apply {
            domain = server.url
            userId = known
        }
        started(returning)
        assertEquals(known, returning.userId)
        // Two conversations, one for each started() call, even though the second account reuses
        // the first userId.
        assertEquals(2, server.conversationIds.size)
    }

    @Test
    fun recreatesALostConversation() {
        val chat = started()
        val lost = server.conversationIds.single()
        // Expires every conversation, so the next statement fails with a conversation error.
        server.expireConversations()

        // Posted directly, because the error arrives first and the new session second, in that
        // order.
        chat.postStatement(StatementRequest("When are you open?"), callback)
        val error = next<NRError>()
        assertEquals("statement_error", error.errorCode)
        assertTrue(error.isConversationError())
        // After the conversation error the engine creates a new session and reports it through
        // onSessionCreated.
        val session = next<String>()
        assertNotEquals("session $lost", session)
        // The expired conversation is gone, so the single id left on the server is the new
        // session's.
        assertEquals("session ${server.conversationIds.single()}", session)
        assertEquals("5", chat.ask(StatementRequest("When are you open?")).articleId)
    }

    @Test
    fun postbacksBringTheirArticle() {
        val chat = started()
        // Article "1" is the welcome article id that the settings reported.
        chat.requestWelcomeArticle("1", callback)
        assertTrue(next<StatementResponse>().text.startsWith("Hello! I can help"))

        val choices = chat.ask(StatementRequest("my order"))
        assertEquals("multichoice", choices.responseType)
        assertTrue(choices.optionsHandler.hasInlineOptions())
        // StatementFactory turns the chosen option into a PostbackRequest that carries its article
        // id, here "4".
        val cancel = StatementFactory.create(choices.persistentOptions.single { it.text == "How do I cancel my order?" })
        assertEquals("4", (cancel as PostbackRequest).postbackArticleId)
        chat.ask(cancel).let {
            assertEquals("4", it.articleId)
            assertTrue(it.text.startsWith("You can cancel an order"))
        }
    }

    @Test
    fun recordsInstantAndTimedFeedback() {
        val chat = started()
        val answer = chat.ask(StatementRequest("I forgot my password"))

        // A positive vote returns the newEventId that a later vote can link to through
        // prevEventId.
        val positive = chat.request(FeedbackRequest(answer.articleId, "positive", answer), ApprovalResponse::class.java)
        assertEquals(true, positive.result)
        val reason = FeedbackRequest(answer.articleId, "negative", answer).apply {
            reason = "wrong_answer"
            prevEventId = positive.newEventId
        }
        assertEquals(true, chat.request(reason, ApprovalResponse::class.java).result)
        // A prevEventId the server does not know, "event-0", is refused with result false.
        val unknownStep = FeedbackRequest(answer.articleId, "negative", answer).apply { prevEventId = "event-0" }
        assertEquals(false, chat.request(unknownStep, ApprovalResponse::class.java).result)

        // Timed feedback produces a prompt; answering with its "No" option records a third vote.
        chat.requestTimedFeedback(callback)
        val prompt = next<StatementResponse>()
        assertEquals("Did this answer help you?", prompt.text)
        chat.ask(StatementFactory.create(prompt.quickOptions.single { it.text == "No" }))

        // The server's records in order, as (article, type, reason, previous event): the refused
        // vote does not appear, and article "2" is the one that answered the password question.
        val recorded = server.feedback.map { listOf(it.articleId, it.type, it.reason, it.prevEventId) }
        assertEquals(listOf(listOf("2", "positive", null, null), listOf("2", "negative", "wrong_answer", positive.newEventId), listOf("2", "negative", null, null)), recorded)
    }

    @Test
    fun offersAnArticlesChannelsAndReportsTheOneTaken() {
        val chat = started()
        // The channels for article 5 after negative feedback are a single phone channel.
        val channels = chat.request(ChannelingRequest(account, "5").apply { clientState = ChannelingRequest.NegativeFeedback }, ChannelsList::class.java)
        val phone = channels.channels.single()
        assertEquals(Channels.PhoneNumber, phone.getChannelType())
        assertEquals("tel:+15550100", phone.linkUrl)

        // The report gets no callback, so the server's record is polled for up to 100 × 50 ms;
        // after that the next assertion fails on an empty list.
        chat.report("Phone", "phone", "5", "When are you open?")
        repeat(100) { if (server.channelingReports.isEmpty()) Thread.sleep(50) }
        assertEquals(
            mapOf("type" to "Phone", "apiName" to "phone", "articleId" to "5", "statement" to "When are you open?", "id" to server.conversationIds.single()),
            server.channelingReports.single()
        )
    }

    @Test
    fun fillsTheClientsEntitiesIntoAnswers() {
        val chat = started()
        // Every missing entity is filled with "A-1234", and the user name is given only for the
        // getUserName action.
        chat.setEntitiesProvider(object : EntitiesProvider {
            override fun provide(missingEntities: ArrayList<String>, completion: Completion<ArrayList<Entity>>) {
                completion.onComplete(ArrayList(missingEntities.map { Entity(it, "A-1234") }))
            }

            override fun provide(personalInfoRequest: PersonalInfoRequest, completion: (String?, NRAction?) -> Unit) {
                completion(if (personalInfoRequest.action == "getUserName") "Ada" else null, null)
            }
        })
        assertEquals(
            "Order A-1234 is on its way and usually arrives within three working days.",
            chat.ask(StatementRequest("Where is my order?")).text
        )
        chat.ask(StatementRequest("Who am I signed in as?")).let {
            assertEquals("You are signed in as Ada.", it.text)
            // The answer carries the action that the provider was asked to fill.
            assertEquals("getUserName", it.actions.single().action)
        }
    }
}
