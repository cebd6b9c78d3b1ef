/*
 * Runs AsyncEngine end to end against a stub AsyncChatServer whose base URL is set in LocalHost
 * for each test. Engines are built through ChatEngineFactory with a Recorder as listener, then
 * prepared and started. Recorder logs every listener call as a name and value pair. Its await
 * idles the main looper and polls for the next unread entry of a name, so repeated awaits walk
 * through successive reports. server.await is used the same way for requests the stub received,
 * while acknowledging and dropSockets cut acks and sockets. The last test drives IncomingQueue
 * alone.
 */
package com.daldario.cloud.integration.async

import android.os.Looper
import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.utils.SystemUtil
import com.daldario.cloud.core.utils.network.LocalHost
import com.daldario.cloud.integration.async.core.AsyncListener
import com.daldario.cloud.integration.async.core.Content
import com.daldario.cloud.integration.async.core.IncomingContent
import com.daldario.cloud.integration.async.core.IncomingMessage
import com.daldario.cloud.integration.async.core.MessageMsg
import com.daldario.cloud.integration.bold.visitorapi.EndedReason
import com.daldario.cloud.integration.core.annotations.SessionInfoConfigKeys
import com.daldario.cloud.integration.core.annotations.SessionInfoKeys
import com.daldario.cloud.integration.core.configuration.ChatSettings
import com.daldario.cloud.integration.utils.ChatEngineFactory
import com.daldario.cloud.integration.utils.Chatter
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.async.AsyncChatServer

@RunWith(RobolectricTestRunner::class)
class AsyncSessionTest {
    /**
     * JUnit builds a new test instance for each test, so each test starts its own stub server.
     */
    private val server = AsyncChatServer(agentName = "Alex").start()
    /**
     * Every engine a test started is kept here, so tearDown can destruct them all even when the
     * test fails midway.
     */
    private val engines = mutableListOf<AsyncEngine>()

    @Before
    fun setUp() {
        LocalHost.baseUrl = server.baseUrl
    }

    @After
    fun tearDown() {
        // Engines are destroyed before the base URL is cleared and the server shuts down.
        engines.forEach { it.destruct() }
        LocalHost.baseUrl = null
        server.shutdown()
    }

    /** Records what a session reports and, as the async chat handler does, fetches the missed messages once the chat is on. */
    private class Recorder : AsyncListener {
        /**
         * This is set by start before the engine starts, because chatStarted and chatReconnected
         * call fetchMissed on it.
         */
        lateinit var engine: AsyncEngine
        /**
         * Listener callbacks append to this list while await iterates it, and the copy-on-write
         * list lets reads run alongside the appends.
         */
        private val log = CopyOnWriteArrayList<Pair<String, Any?>>()
        /**
         * Holds, for each name, the index just past the last entry that await returned.
         */
        private val taken = HashMap<String, Int>()

        override fun onConfiguration(settings: ChatSettings) { log += "configuration" to settings.branding }
        override fun chatCreated() { log += "created" to null }
        override fun chatStarted(isNewSession: Boolean) { log += "started" to null; engine.fetchMissed() }
        override fun chatReconnected() { log += "reconnected" to null; engine.fetchMissed() }
        override fun onMissedFetched(status: Int) { log += "missed" to status }
        override fun messageArrived(chatStatement: ChatStatement) { log += "message" to chatStatement.text }
        override fun messageStatusChanged(message: ChatStatement, status: Int) { log += "status" to (message.sId to status) }
        override fun operatorChanged(chatter: Chatter) { log += "operator" to chatter }
        override fun error(code: Int, message: String?, data: Any?) { log += "error" to (code to data) }
        override fun chatEnded(endedReason: EndedReason) { log += "ended" to endedReason }

        /** What the next report named [name] carries, whatever came between under other names. */
        fun await(name: String): Any? {
            val deadline = System.currentTimeMillis() + 10_000
            while (true) {
                // Queued main-looper tasks run first, so callbacks posted to the main thread are
                // logged before the search.
                shadowOf(Looper.getMainLooper()).idle()
                val from = taken[name] ?: 0
                // The search starts at the cursor, and entries of other names are skipped but not
                // consumed. For example, with a log of started, status, message, await("message")
                // returns index 2 and moves its cursor to 3. A later await("status") still finds
                // index 1.
                log.withIndex().firstOrNull { it.index >= from && it.value.first == name }?.let {
                    taken[name] = it.index + 1
                    return it.value.second
                }
                // The test fails with "no <name> reported" once ten seconds of wall-clock time
                // have passed.
                assertTrue("no $name reported", System.currentTimeMillis() < deadline)
                Thread.sleep(10)
            }
        }

        /**
         * Returns every value logged under the name, whatever await has already consumed.
         */
        fun all(name: String) = log.filter { it.first == name }.map { it.second }
    }

    /** An account as the host app gives it, with a short ack timeout. */
    private fun account(vararg configurations: Pair<String, Any?>) = AsyncAccount("async:app1:123:dev:secret").apply {
        addConfiguration(SessionInfoConfigKeys.AckTimeout, 500L)
        configurations.forEach { (key, value) -> addConfiguration(key, value) }
    }

    /** A session from the SDK's factory, started as the async chat handler starts it. */
    private fun start(recorder: Recorder, account: AsyncAccount = account()): AsyncEngine =
        ChatEngineFactory.Default().create(RuntimeEnvironment.getApplication(), AsyncEngine::class.java).also {
            engines += it
            recorder.engine = it
            // The listener is attached before prepare and start, so the earliest reports,
            // configuration and created, are recorded.
            it.chatListener = recorder
            it.prepare(account)
            it.start()
        }

    @Test
    fun visitorChatsWithAnAgentFromStartToEnd() {
        val recorder = Recorder()
        // The first name added to the account's info reaches the stub as firstName in the
        // start-chat userInfo.
        val engine = start(recorder, account().apply { info.addExtraData(SessionInfoKeys.FirstName to "Dana") })
        assertEquals(server.brandings, recorder.await("configuration"))
        recorder.await("created")
        val chat = server.await("start-chat")
        recorder.await("started")
        // The engine holds the sender id as a number and the stub holds it as a string, so the
        // engine's value is converted.
        assertEquals(chat.senderId, engine.asyncDetails.senderId.toString())
        assertEquals("Dana", chat.userInfo!!["firstName"].asString)

        engine.send("m1", SystemUtil.generateTimestamp(), "Hello")
        // The acknowledged m1 is reported as status 1 with its id.
        assertEquals("m1" to 1, recorder.await("status"))
        assertEquals(listOf("Hello"), chat.visitorTexts)

        server.agentSays(chat.senderId, "Hi, how can I help?")
        assertEquals("Hi, how can I help?", recorder.await("message"))
        // The agent's name and avatar come from the stub's setup.
        val agent = recorder.await("operator") as Chatter
        assertEquals("Alex" to server.agentAvatar, agent.name to agent.getAvatar())

        // The visitor ends the chat, and the stub then marks it finished.
        engine.end(false)
        assertEquals(EndedReason.Visitor, recorder.await("ended"))
        assertTrue(chat.finished)
    }

    @Test
    fun resumedChatGetsOnlyTheAgentMessagesAfterTheLastReceived() {
        // Two agent messages wait for sender 1000 before any engine exists. agentSays returns each
        // message's id.
        val seen = server.agentSays("1000", "Seen before")
        val missed = server.agentSays("1000", "Missed")
        val recorder = Recorder()
        // The engine resumes with sender 1000 and the first message's id as the last one received.
        val engine = start(recorder, account(SessionInfoConfigKeys.SenderId to 1000L, SessionInfoConfigKeys.LastReceivedMessageId to seen))
        assertEquals("1000", server.await("start-chat").senderId)
        assertEquals(1, recorder.await("missed"))
        assertEquals(0, recorder.await("missed"))
        // Only the message after LastReceivedMessageId is delivered, and "Seen before" is not
        // delivered again.
        assertEquals(listOf("Missed"), recorder.all("message"))
        assertEquals(1000L, engine.asyncDetails.senderId)
        // lastReceivedId advances to the id of the missed message.
        assertEquals(missed, engine.asyncDetails.lastReceivedId)
    }

    @Test
    fun droppedSocketIsReplacedAndTheChatGoesOn() {
        val recorder = Recorder()
        val engine = start(recorder)
        val chat = server.await("start-chat")
        recorder.await("started")

        // One message is on its way, unanswered, when the socket drops; another is sent while it is down.
        server.acknowledging = false
        engine.send("m2", SystemUtil.generateTimestamp(), "Still there?")
        // This waits until the stub has m2's conversation request, so the drop hits m2 while it is
        // unanswered.
        server.await("conversation")
        server.dropSockets()
        // Acks resume once the engine saw the drop, so a retry of m2 racing the drop is not counted.
        assertEquals(-105, (recorder.await("error") as Pair<*, *>).first)
        server.acknowledging = true
        // m3 is sent while the socket is down, after the engine reported error -105.
        engine.send("m3", SystemUtil.generateTimestamp(), "Hello?")
        server.agentSays(chat.senderId, "Back in a minute")

        recorder.await("reconnected")
        // After the reconnect, the start-chat request reuses the same sender id.
        assertEquals(chat.senderId, server.await("start-chat").senderId)
        // Both messages end acknowledged, m2 first and then m3.
        assertEquals(listOf("m2" to 1, "m3" to 1), listOf(recorder.await("status"), recorder.await("status")))
        assertEquals("Back in a minute", recorder.await("message"))
        // The stub records each text once, in send order.
        assertEquals(listOf("Still there?", "Hello?"), chat.visitorTexts)
    }

    @Test
    fun messageNotAcknowledgedInTimeIsMarkedFailed() {
        val recorder = Recorder()
        val engine = start(recorder)
        server.await("start-chat")
        recorder.await("started")

        server.acknowledging = false
        engine.send("m3", SystemUtil.generateTimestamp(), "Anyone?")
        // Three conversation requests for m3 reach the stub before the error is awaited.
        repeat(3) { server.await("conversation") }
        val (code, data) = recorder.await("error") as Pair<*, *>
        // The error's data is the failed message's Content, identified by its messageId.
        assertEquals(-104 to "m3", code to (data as Content).messageId)
        // No status is ever reported, because m3 was never acknowledged.
        assertTrue(recorder.all("status").isEmpty())
    }

    @Test
    fun agentEndsTheChatAndItsSenderThenStartsANewOne() {
        val recorder = Recorder()
        start(recorder)
        val chat = server.await("start-chat")
        recorder.await("started")

        server.agentEnds(chat.senderId)
        assertEquals(EndedReason.Operator, recorder.await("ended"))

        // The ended chat's sender, stored by the host app, is answered "closed": a new chat starts.
        val next = Recorder()
        // The second engine resumes with the ended chat's sender id.
        val engine = start(next, account(SessionInfoConfigKeys.SenderId to chat.senderId.toLong()))
        assertEquals(chat.senderId, server.await("start-chat").senderId)
        // A second start-chat request follows, and it carries a new sender id.
        val fresh = server.await("start-chat")
        next.await("started")
        assertNotEquals(chat.senderId, fresh.senderId)
        // The engine adopts the new chat's sender id.
        assertEquals(fresh.senderId, engine.asyncDetails.senderId.toString())
    }

    @Test
    fun messagesHeldWhileTheHistoryIsFetchedStayInTimestampOrder() {
        // Each content uses its text as its id as well.
        fun content(text: String, timestamp: Long) = IncomingContent().apply { messageId = text; this.text = text; this.timestamp = timestamp }
        val queue = IncomingQueue()
        queue.add(IncomingMessage(MessageMsg, content("late", 300)))
        queue.add(IncomingMessage(MessageMsg, content("early", 100)))
        // Single messages are added out of order, then a batch is added. Iteration yields
        // timestamps 100, 200, 250 and 300, whatever the insertion order.
        queue.addAll(listOf(content("middle", 200), content("middle too", 250)))
        val texts = ArrayList<String?>()
        queue.forEachIndexed { _, message -> texts += message.content.text }
        assertEquals(listOf("early", "middle", "middle too", "late"), texts)
    }
}
