/*
 * Drives the Bold chat engine end to end against a local stub server under Robolectric. Before
 * each test the server's URL becomes the SDK base URL and an operator is brought online; after
 * each test every engine made is destroyed. Engines come from the SDK factory and report to a
 * Recorder, which queues each listener call as a name and its payload. A test calls engine methods
 * and then awaits the named report, idling the main looper while it waits. The helpers build on
 * each other: prepared waits for "Prepared", and started creates and starts a chat with the
 * pre-chat form skipped.
 */
package com.daldario.cloud.integration.bold

import android.content.Context
import android.os.Looper
import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.network.LocalHost
import com.daldario.cloud.integration.bold.core.BoldChatSettings
import com.daldario.cloud.integration.bold.core.LanguageChangeRequest
import com.daldario.cloud.integration.bold.core.LanguageChangeResult
import com.daldario.cloud.integration.bold.core.PostChatData
import com.daldario.cloud.integration.bold.core.PreChatData
import com.daldario.cloud.integration.bold.core.UnavailabilityData
import com.daldario.cloud.integration.bold.core.UserTranscriptRequest
import com.daldario.cloud.integration.bold.visitorapi.EndedReason
import com.daldario.cloud.integration.bold.visitorapi.PreChat
import com.daldario.cloud.integration.core.FormResults
import com.daldario.cloud.integration.core.PostchatResults
import com.daldario.cloud.integration.core.SubmissionResultsEvent.SubmissionType
import com.daldario.cloud.integration.core.UnavailableReason
import com.daldario.cloud.integration.core.UploadResult
import com.daldario.cloud.integration.core.UserEvent
import com.daldario.cloud.integration.core.configuration.ChatSettings
import com.daldario.cloud.integration.utils.AvailabilityResult
import com.daldario.cloud.integration.utils.ChatEngineFactory
import com.daldario.cloud.integration.utils.Chatter
import com.daldario.cloud.integration.utils.FileUploadInfo
import com.daldario.cloud.integration.utils.UploaderFactory
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.bold.BoldServer

@RunWith(RobolectricTestRunner::class)
class BoldChatTest {
    private val server = BoldServer()
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Every engine a helper makes, kept so tearDown can destruct it even when a test fails
     * partway.
     */
    private val engines = mutableListOf<BoldEngine>()

    @Before
    fun setUp() {
        // Sends the SDK's requests to the stub; tearDown sets it back to null so no later test
        // reaches the closed server.
        LocalHost.baseUrl = server.url
        // An operator is online before every test, so availability checks and chat creation find
        // one; the unavailable-form test takes that operator offline again.
        server.operatorOnline("Ann", 1, 2)
    }

    @After
    fun tearDown() {
        // Engines are destroyed before the server closes, so they stop talking to it while it
        // still answers.
        engines.forEach { it.destruct() }
        LocalHost.baseUrl = null
        server.close()
    }

    /** Records what an engine reports, in order. */
    private class Recorder : BoldChatListener {
        /**
         * An unbounded queue of (name, payload) pairs: listener calls can arrive from any thread,
         * and await drains it on the test thread.
         */
        val reports = LinkedBlockingQueue<Pair<String, Any?>>()

        /**
         * A state change is recorded under the new state's name, so awaiting "Created", "Started"
         * or "Ending" returns the data that came with that state.
         */
        override fun stateChanged(prevState: String, state: String, data: Any?) { reports += state to data }
        override fun onConfiguration(settings: ChatSettings) { reports += "configuration" to settings }
        /**
         * Only the position is kept; the unavailable-form flag is dropped.
         */
        override fun queuePositionUpdate(position: Int, unavailableFormEnabled: Boolean) { reports += "queue" to position }
        override fun messageArrived(chatStatement: ChatStatement) { reports += "message" to chatStatement.text }
        /**
         * Records the message's sId, which tests match against the id that postMessage returned;
         * the status number is not kept.
         */
        override fun messageStatusChanged(message: ChatStatement, status: Int) { reports += "received" to message.sId }
        override fun operatorTyping(isTyping: Boolean) { reports += "typing" to isTyping }
        override fun formSubmissionResult(submissionData: FormResults) { reports += "result" to submissionData }

        /** What the next report named [name] carries; reports of other names before it are passed over. */
        fun await(name: String): Any? {
            // Each await gives up after 10 s and then throws an AssertionError naming the report.
            val deadline = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < deadline) {
                // Engine callbacks posted to the main looper only reach the recorder once the
                // looper idles, so it is idled before every poll.
                shadowOf(Looper.getMainLooper()).idle()
                // A 20 ms poll; when it returns null, continue goes back to idle the looper again.
                val (got, data) = reports.poll(20, TimeUnit.MILLISECONDS) ?: continue
                // Reports with other names are taken off the queue and dropped, so a later await
                // cannot see a report that an earlier await passed over.
                if (got == name) return data
            }
            throw AssertionError("no $name reported")
        }
    }

    /**
     * Polls a condition that has no listener report, idling the looper and sleeping 20 ms between
     * checks, and fails with "timed out" after 10 s.
     */
    private fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** An engine from the SDK's factory, prepared for the account as the chat handler does it. */
    private fun prepared(recorder: Recorder, account: BoldAccount = BoldAccount(server.apiKey)): BoldEngine {
        val engine = ChatEngineFactory.Default().create(context, BoldEngine::class.java)
        engines += engine
        engine.chatListener = recorder
        // Added before prepare, the call that takes the account.
        account.info.addConfigurations("IncludeBrandingValues" to "true", "IncludeChatWindowSettings" to "true")
        engine.prepare(account)
        // Blocks until the engine reports "Prepared", so callers can call create right away.
        recorder.await("Prepared")
        return engine
    }

    /** A chat started without a pre-chat form. */
    private fun started(recorder: Recorder): BoldEngine {
        // With the pre-chat form skipped, "Created" carries no data, as the next line asserts, and
        // start can follow at once.
        val engine = prepared(recorder, BoldAccount(server.apiKey).apply { skipPrechat() })
        engine.create()
        assertNull(recorder.await("Created"))
        engine.start()
        recorder.await("Started")
        return engine
    }

    /**
     * The engine keeps the chat id as text; it is turned into the Long key of the server's chat
     * map.
     */
    private fun chatId(engine: BoldEngine) = engine.accountDetails()!!.chatId.toLong()

    @Test
    fun visitorChatsWithAnOperatorFromPreChatFormToPostChatResult() {
        var availability: AvailabilityResult? = null
        // The availability callback can arrive on the main looper, so until idles the looper while
        // waiting for it.
        BoldChatAvailability().checkAvailability(BoldAccount(server.apiKey)) { availability = it }
        until { availability != null }
        assertTrue(availability!!.available)
        // A chat started first takes the first place in the queue, so the visitor's chat waits
        // behind it at position 1.
        val ahead = started(Recorder())

        val visitor = Recorder()
        val engine = prepared(visitor)
        engine.create()
        // Without skipPrechat, "Created" carries PreChatData whose form is a PreChat, and the
        // field is filled in place before the form is submitted.
        val preChat = (visitor.await("Created") as PreChatData).chatForm as PreChat
        preChat.getFormField("name")!!.value = "Vera"
        engine.submitForm(preChat)
        visitor.await("Started")
        val chatId = chatId(engine)
        // The server stored the submitted form field against this chat.
        assertEquals("Vera", server.chats[chatId]!!.answers["name"])
        assertEquals(1, visitor.await("queue"))
        // Accepting the earlier chat moves the visitor from position 1 to 0; the visitor's own
        // chat is accepted only after that.
        server.accept(chatId(ahead), "Ann")
        assertEquals(0, visitor.await("queue"))
        server.accept(chatId, "Ann")
        assertEquals("Ann", (visitor.await("Accepted") as Chatter).name)

        // postMessage returns the statement's id, which the "received" report echoes back as its
        // sId.
        val id = engine.postMessage("Where is my order?")
        assertEquals(id, visitor.await("received"))
        server.say(chatId, "It ships today.")
        assertEquals("It ships today.", visitor.await("message"))
        // Outgoing typing produces no listener report, so the test waits on the server's flag with
        // until.
        engine.handleEvent("user_action", UserEvent("userTyping", data = true))
        until { server.chats[chatId]!!.visitorTyping }
        server.typing(chatId, true)
        assertEquals(true, visitor.await("typing"))

        // Ending as the visitor yields "Ending" with post-chat data whose ended reason is Visitor.
        engine.end(false)
        val postChat = visitor.await("Ending") as PostChatData
        assertEquals(EndedReason.Visitor, postChat.endedReason)
        postChat.chatForm!!.getFormField("email")!!.value = "vera@example.com"
        engine.submitForm(postChat.chatForm!!)
        val result = visitor.await("result") as PostchatResults
        assertEquals("postchatSubmission", SubmissionType.fromFormType(result.formType))
        assertEquals("vera@example.com", result.transcriptEmail)
        // The server's outbox holds exactly one (address, transcript) pair; each line of the
        // transcript names its sender, and the two messages appear in the order they were sent.
        assertEquals("vera@example.com" to "Visitor: Where is my order?\nAnn: It ships today.", server.outbox.single())
    }

    @Test
    fun chatThatFindsNoOperatorOffersTheUnavailableEmailForm() {
        val visitor = Recorder()
        val engine = prepared(visitor)
        // The operator goes offline after prepare and before create, so create reports
        // "Unavailable" instead of starting a queue.
        server.operatorOffline("Ann")
        engine.create()
        val unavailable = visitor.await("Unavailable") as UnavailabilityData
        assertEquals(UnavailableReason.ServiceUnavailable, unavailable.unavailableReason)
        val form = unavailable.chatForm!!
        // An address with no dot after the @ is rejected with invalid_email_error; the same form
        // object is then corrected and submitted again.
        form.getFormField("email")!!.value = "vera@example"
        form.getFormField("message")!!.value = "Please call me back."
        engine.submitForm(form)
        assertEquals("invalid_email_error", (visitor.await("result") as FormResults).error?.reason)

        form.getFormField("email")!!.value = "vera@example.com"
        engine.submitForm(form)
        val result = visitor.await("result") as FormResults
        assertNull(result.error)
        assertEquals("unavailabilitySubmission", SubmissionType.fromFormType(result.formType))
        // Only one offline message reaches the server, because the rejected submission was never
        // stored.
        assertEquals("Please call me back.", server.offlineMessages.single()["message"])
    }

    @Test
    fun uploadedFileReachesTheChat() {
        val engine = started(Recorder())
        // An anonymous UploaderFactory uses only the interface's own create, here for the Bold
        // scope.
        val uploader = object : UploaderFactory {}.create(StatementScope.BoldScope)!!
        val results = LinkedBlockingQueue<UploadResult>()
        // The size 11 is the byte length of "order 12345": five letters, one space and five
        // digits.
        uploader.upload(FileUploadInfo("notes.txt", "text/plain", 11, "order 12345".toByteArray()), engine.accountDetails(), null) {
            results += it
        }
        // poll returns null after 10 s, and the !! then fails the test.
        assertNull(results.poll(10, TimeUnit.SECONDS)!!.error)
        assertArrayEquals("order 12345".toByteArray(), server.chats[chatId(engine)]!!.files["notes.txt"])
    }

    @Test
    fun languageChangeRebrandsTheChatAndItsPreChatForm() {
        val visitor = Recorder()
        val engine = prepared(visitor)
        engine.create()
        val preChat = visitor.await("Created") as PreChatData
        val results = LinkedBlockingQueue<LanguageChangeResult>()
        // One language change produces two things: a "configuration" report with the new branding,
        // and the result callback.
        engine.changeLanguage(LanguageChangeRequest("fr", preChat)) { results += it }
        val settings = visitor.await("configuration") as BoldChatSettings
        assertEquals(server.branding["fr"]!!["api#prechat#intro"], settings.branding["api#prechat#intro"])
        val result = results.poll(10, TimeUnit.SECONDS)!!
        assertNull(result.error)
        assertEquals("fr", result.language)
        // The pre-chat form returned with the result has its language field set to the new code.
        assertEquals("fr", result.formData!!.chatForm!!.getFormField("language")!!.value)

        // A language the server does not have fails with not_found_error.
        engine.changeLanguage(LanguageChangeRequest("xx", preChat)) { results += it }
        assertEquals("not_found_error", results.poll(10, TimeUnit.SECONDS)!!.error?.reason)
    }

    @Test
    fun transcriptIsEmailedToTheAddressTheVisitorGives() {
        val visitor = Recorder()
        val engine = started(visitor)
        val id = engine.postMessage("Where is my order?")
        assertEquals(id, visitor.await("received"))
        var request: UserTranscriptRequest? = null
        // request is read straight after this call, so the test relies on the callback running
        // before userTranscriptRequest returns.
        engine.userTranscriptRequest(context) { request = it }
        val form = request!!.data!!.chatForm!!
        form.getFormField("email")!!.value = "vera@example.com"
        engine.submitForm(form)
        val result = visitor.await("result") as FormResults
        assertNull(result.error)
        assertEquals("emailSubmission", SubmissionType.fromFormType(result.formType))
        // The transcript holds only the visitor's line, because no operator spoke in this chat.
        assertEquals("vera@example.com" to "Visitor: Where is my order?", server.outbox.single())
    }
}
