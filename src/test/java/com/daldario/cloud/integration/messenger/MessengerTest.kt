/*
 * Tests the Messenger integration against a local MessengerServer; its URL becomes the base URL
 * before each test and is cleared afterwards. Each test first registers a deployment on the
 * server. Availability and settings go through MessengerLoadStrategy, and chatting goes through a
 * MessengerEngine made by the SDK factory. Results are delivered on the main looper, so awaitMain
 * idles it and polls a supplier until the supplier returns a non-null value or 5 s pass.
 */
package com.daldario.cloud.integration.messenger

import android.os.Looper
import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.utils.network.LocalHost
import com.daldario.cloud.integration.core.LiveChatListener
import com.daldario.cloud.integration.core.OutgoingStatement
import com.daldario.cloud.integration.core.UnavailableReason
import com.daldario.cloud.integration.messenger.translations.TranslationsRepository
import com.daldario.cloud.integration.utils.AvailabilityResult
import com.daldario.cloud.integration.utils.ChatEngineFactory
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.messenger.MessengerServer

@RunWith(RobolectricTestRunner::class)
class MessengerTest {
    /**
     * Started when the test instance is built; tearDown shuts it down.
     */
    private val server = MessengerServer().start()
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        LocalHost.baseUrl = server.url
    }

    @After
    fun tearDown() {
        LocalHost.baseUrl = null
        server.shutdown()
    }

    /** Idles the main looper until [value] gives something. */
    private fun <T : Any> awaitMain(what: String, value: () -> T?): T {
        // Polls every 10 ms, idling the looper before each check, for at most 5 s.
        val deadline = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // A non-null value ends the wait and becomes the result.
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("No $what in 5 s")
    }

    private fun checkAvailability(strategy: MessengerLoadStrategy, account: MessengerAccount): AvailabilityResult {
        var result: AvailabilityResult? = null
        // The callback stores the result, and awaitMain returns it once it is set.
        strategy.checkAvailability(account) { result = it }
        return awaitMain("availability") { result }
    }

    @Test
    fun activeDeploymentIsAvailableWithItsColourAndLanguageTexts() {
        // The deployment offers English and German and sets the primary colour that the outgoing
        // messages should take.
        server.register(MessengerServer.Deployment("dep-1", languages = listOf("en-us", "de"), primaryColor = "#00aa00"))
        // The account asks for "de", one of the deployment's languages.
        val account = MessengerAccount("dep-1", "example.test").apply { language = "de" }
        val strategy = MessengerLoadStrategy(TranslationsRepository(context))

        assertTrue(checkAvailability(strategy, account).available)
        // load is a suspending function; getOrThrow rethrows a failed Result, and the settings are
        // cast to the Messenger type to reach their UI config.
        val settings = runBlocking { strategy.load(account) }.getOrThrow() as MessengerSettings
        assertEquals("#00aa00", (settings.uiSettings as MessengerUIConfig).outgoingUI.messageColor)
        assertEquals("de", settings.activeLanguage)
        // The German text for the key comes from TranslationsRepository.
        assertEquals("Nachricht eingeben", settings.translate("inputMessagePlaceholder"))
    }

    @Test
    fun inactiveDeploymentIsUnavailable() {
        server.register(MessengerServer.Deployment("dep-2", active = false))

        // With the default strategy, an inactive deployment is reported as unavailable with reason
        // ServiceDisabled.
        val result = checkAvailability(MessengerLoadStrategy(), MessengerAccount("dep-2", "example.test"))
        assertFalse(result.available)
        assertEquals(UnavailableReason.ServiceDisabled, result.reason)
    }

    @Test
    fun chatsWithTheAgentUntilTheVisitorEndsIt() {
        server.register(MessengerServer.Deployment("dep-1"))
        val engine = ChatEngineFactory.Default().create(context, MessengerEngine::class.java)
        val states = ArrayList<String>()
        val statuses = ArrayList<Int>()
        val arrived = ArrayList<ChatStatement>()
        engine.chatListener = object : LiveChatListener {
            override fun stateChanged(prevState: String, state: String, data: Any?) {
                states.add(state)
            }

            override fun messageStatusChanged(message: ChatStatement, status: Int) {
                statuses.add(status)
            }

            override fun messageArrived(chatStatement: ChatStatement) {
                arrived.add(chatStatement)
            }
        }

        engine.prepare(MessengerAccount("dep-1", "example.test"))
        // takeIf returns the list only once it contains "Prepared"; until then it gives null and
        // the wait goes on.
        awaitMain("settings") { states.takeIf { "Prepared" in it } }
        engine.start()
        awaitMain("start") { states.takeIf { "Started" in it } }
        assertTrue(engine.isActive())
        engine.postMessage(OutgoingStatement("Where is my parcel?"))
        // Checked right after the call with no wait, so the single status change is reported
        // before postMessage returns.
        assertEquals(listOf(2), statuses)

        // Waits on the server side until the visitor's message arrives.
        val visitorMessage = server.awaitVisitorMessage()
        assertEquals("Where is my parcel?", visitorMessage.text)
        // The reply goes out through the conversation the message came in on.
        visitorMessage.conversation.reply("It arrives tomorrow.", "Anna")
        assertEquals("It arrives tomorrow.", awaitMain("reply") { arrived.firstOrNull() }.text)

        engine.end(false)
        // Ending as the visitor leads to "Ended", after which the engine is no longer active.
        awaitMain("end") { states.takeIf { "Ended" in it } }
        assertFalse(engine.isActive())
    }
}
