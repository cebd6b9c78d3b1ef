/*
 * Tests the DaldarioCloud module's messenger chat against a local MessengerServer, with a plain
 * Application in place of MainApplication. JUnit creates a new instance for each test, so each
 * test gets its own server. setUp points LocalHost at it, and tearDown resets LocalHost and the
 * ChatController handler factory and shuts the server down. openChat replays the intent the module
 * started, and await polls the main looper until a value appears or 10 s pass.
 */
package com.galdedex.dx

import android.app.Application
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.daldario.cloud.ui.structure.handlers.SDKHandlerFactory
import com.daldario.cloud.core.utils.network.LocalHost
import com.daldario.cloud.integration.core.history.ChatDataProducer
import com.daldario.cloud.integration.messenger.MessengerEngine
import com.daldario.cloud.integration.utils.ChatEngineFactory
import com.daldario.cloud.ui.messenger.MessengerChatUIHandler
import com.daldario.cloud.ui.bubbleRows
import com.daldario.cloud.ui.structure.controller.ChatController
import com.daldario.cloud.ui.structure.handlers.HandlerFactory
import com.daldario.cloud.ui.views.ChatInputView
import com.facebook.react.bridge.ReactApplicationContext
import com.galdedex.dx.configuration.BridgeConfig
import com.galdedex.dx.react.modules.daldarioCloud.DaldarioCloudActivity
import com.galdedex.dx.react.modules.daldarioCloud.DaldarioCloudModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.messenger.MessengerServer

/** The app's chat: the DaldarioCloud module opens the messenger chat of the app's deployment. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatModuleTest {
    private val server = MessengerServer().start()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The deployment the module's chat opens. What a test registers under this ID decides whether
     * the chat starts, its language, and so on.
     */
    private val deploymentId = BridgeConfig.daldarioCloudDeploymentID("prod")

    @Before
    fun setUp() {
        LocalHost.baseUrl = server.url
        // handlerFactory is static on ChatController, so it is reset before and after each test to
        // keep a factory set elsewhere from carrying over.
        ChatController.handlerFactory = SDKHandlerFactory()
    }

    @After
    fun tearDown() {
        ChatController.handlerFactory = SDKHandlerFactory()
        LocalHost.baseUrl = null
        server.shutdown()
    }

    private fun openChat(): DaldarioCloudActivity {
        DaldarioCloudModule(ReactApplicationContext(app)).openChat()
        return Robolectric.buildActivity(DaldarioCloudActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    /**
     * Runs the main looper and returns the first non-null value. Callers turn a false check into
     * null with takeIf, which keeps polling. Unlike awaitMain in AppStart, it fails the test with
     * an AssertionError after 10 s.
     */
    private fun <T : Any> await(what: String, value: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("No $what in 10 s")
    }

    @Test
    fun moduleOpensTheMessengerChatInTheDeploymentsLanguage() {
        // Registering only "de" makes the chat German, which the hint below checks.
        server.register(MessengerServer.Deployment(deploymentId, languages = listOf("de")))
        var conversation: MessengerServer.Conversation? = null
        // The conversation is kept from the agent callback so the test can end it from the server
        // side later.
        server.agent = { conversation = it.conversation; it.conversation.reply("Hallo, ${it.text}!", "Anna") }
        val activity = openChat()
        await("start") { activity.findViewById<View>(R.id.waiting)!!.takeIf { it.visibility == View.GONE } }
        val screen = activity.supportFragmentManager.findFragmentById(R.id.chat_container)!!.requireView()
        val list = screen.findViewById<RecyclerView>(com.daldario.cloud.ui.R.id.chat_list)!!
        val input = screen.findViewById<ChatInputView>(com.daldario.cloud.ui.R.id.chat_input)!!
        assertEquals("Nachricht eingeben", input.binding.chatInputText.hint.toString())

        input.binding.chatInputText.setText("Jana")
        input.binding.chatSend.altSend.performClick()
        // Rows: the start notice, the visitor's text with its delivery status appended, and the
        // agent's echo of the text.
        val expected = listOf("Die Unterhaltung hat begonnen.", "Jana [Delivered]", "Hallo, Jana!")
        await("the agent's reply") { list.bubbleRows().takeIf { it == expected } }
        // No toast means no error was reported during the exchange.
        assertNull(ShadowToast.getTextOfLatestToast())

        conversation!!.end()
        // Ending from the server adds exactly one row after the earlier three.
        await("the end") { list.bubbleRows().takeIf { it == expected + "The agent has ended the chat." } }
    }

    @Test
    fun inactiveDeploymentShowsTheError() {
        // An inactive deployment makes the chat report the server's reason in a toast and hide the
        // waiting view.
        server.register(MessengerServer.Deployment(deploymentId, active = false))
        val activity = openChat()
        val error = await("error") { ShadowToast.getTextOfLatestToast() }
        assertEquals("The chat could not start: Conversation is disabled", error)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.waiting)!!.visibility)
    }
}
