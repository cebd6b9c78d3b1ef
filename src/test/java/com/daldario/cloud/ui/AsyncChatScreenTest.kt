/*
 * Opens an async chat screen through ChatController inside a Robolectric-built
 * DaldarioCloudActivity, against a local AsyncChatServer, and checks the rows the chat list shows.
 * open() points the base URL at the server and replaces the controller's handler factory so that
 * an AsyncAccount gets an AsyncChatUIHandler with an AsyncEngine. It then loads the chat fragment
 * into the activity's container and keeps the list and input views. awaitRows compares the list's
 * bubble rows with the expected texts, idling the main looper until they match or 10 s pass. The
 * host is finished, the base URL cleared and the server shut down after each test.
 */
package com.daldario.cloud.ui

import android.app.Application
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.daldario.cloud.core.utils.network.LocalHost
import com.daldario.cloud.integration.async.AsyncAccount
import com.daldario.cloud.integration.async.AsyncEngine
import com.daldario.cloud.integration.core.annotations.SessionInfoConfigKeys
import com.daldario.cloud.integration.utils.ChatEngineFactory
import com.daldario.cloud.ui.async.AsyncChatUIHandler
import com.daldario.cloud.ui.structure.controller.ChatController
import com.daldario.cloud.ui.structure.handlers.HandlerFactory
import com.daldario.cloud.ui.views.ChatInputView
import com.galdedex.dx.react.modules.daldarioCloud.DaldarioCloudActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.async.AsyncChatServer

/** An async chat on screen, from the SDK's entry, against the local async chat server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AsyncChatScreenTest {
    /**
     * The agent name is given to the server when it is built.
     */
    private val server = AsyncChatServer(agentName = "Alex").start()

    /** The screen's host, finished after the test so its chat's engine stops reconnecting. */
    private val host = Robolectric.buildActivity(DaldarioCloudActivity::class.java)

    @After
    fun tearDown() {
        // Finishing the host comes before the base URL is cleared and the server is shut down.
        host.finishHost()
        LocalHost.baseUrl = null
        server.shutdown()
    }

    private lateinit var list: RecyclerView
    private lateinit var input: ChatInputView

    private fun open() {
        LocalHost.baseUrl = server.baseUrl
        // The async branch of SDKHandlerFactory, which is not in the build yet.
        ChatController.handlerFactory = HandlerFactory { context, account ->
            (account as? AsyncAccount)?.let { AsyncChatUIHandler(context, ChatEngineFactory.Default().create(context, AsyncEngine::class.java)) }
        }
        val activity = host.setup().get()
        // The AckTimeout of 500L is what lets the test with an unanswered start reach its failure
        // rows.
        val account = AsyncAccount("async:app1:123:dev:secret").apply { addConfiguration(SessionInfoConfigKeys.AckTimeout, 500L) }
        val response = ChatController.load(activity, account)
        assertNull(response.error)
        // commitNow adds the fragment synchronously, so requireView returns its view on the next
        // line.
        activity.supportFragmentManager.beginTransaction().add(com.galdedex.dx.R.id.chat_container, response.fragment).commitNow()
        val screen = response.fragment.requireView()
        list = screen.findViewById(R.id.chat_list)!!
        input = screen.findViewById(R.id.chat_input)!!
    }

    private fun awaitRows(vararg expected: String) {
        val deadline = System.currentTimeMillis() + 10_000
        // Rows must match the expected texts exactly, in order and with nothing extra; the
        // assertion message shows the rows at the time of failure.
        while (list.bubbleRows() != expected.toList()) {
            assertTrue("rows: ${list.bubbleRows()}", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun visitorChatsWithAnAgentUntilTheAgentEndsIt() {
        open()
        // Waits until the server has received the start-chat request and returns that chat.
        val chat = server.await("start-chat")
        // The texts shown are the server's brandings.
        val start = "Send us a message; an agent will answer here."
        awaitRows(start)
        input.binding.chatInputText.setText("Hello")
        input.binding.chatSend.altSend.performClick()
        // A delivered visitor message shows a " [Delivered]" suffix in its row.
        awaitRows(start, "Hello [Delivered]")
        assertEquals(listOf("Hello"), chat.visitorTexts)

        server.agentSays(chat.senderId, "Hi, how can I help?")
        awaitRows(start, "Hello [Delivered]", "Hi, how can I help?")

        server.agentEnds(chat.senderId)
        awaitRows(start, "Hello [Delivered]", "Hi, how can I help?", "The agent ended the chat.")
        // After the agent ends the chat, the input field is disabled.
        assertEquals(false, input.binding.chatInputText.isEnabled)
    }

    @Test
    fun aChatWhoseStartIsNeverAnsweredShowsTheNetworkFailureBranding() {
        // The branding is added before open, so the screen uses it when the start fails.
        server.brandings += "api#generic#network_failed" to "The connection to the chat failed."
        // The server stops acknowledging, so the start of the chat is never answered.
        server.acknowledging = false
        open()
        awaitRows("The connection to the chat failed.", "The chat was disconnected.")
    }
}
