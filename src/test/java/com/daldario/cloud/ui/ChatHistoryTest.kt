/*
 * Robolectric tests of a messenger chat loaded through ChatController with an SDKHandlerFactory,
 * talking to a local MessengerServer stub whose agent replies "Hello, <text>!" to each message.
 * open() builds a new host activity, loads the chat for deployment "dep-1", can attach a
 * ChatElementListener, and tracks the started state through the host's listener. send() waits
 * until the chat has started before typing and clicking send, and awaitTexts polls the list until
 * a condition holds. storage and stored live in the test instance, so a second open in the same
 * test reads what the first one stored. init points LocalHost at the server before any load, and
 * tearDown finishes the remaining hosts, clears baseUrl and shuts the server down.
 */
package com.daldario.cloud.ui

import android.app.Application
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.Event
import com.daldario.cloud.core.utils.EventListener
import com.daldario.cloud.core.utils.network.LocalHost
import com.daldario.cloud.integration.core.StateEvent
import com.daldario.cloud.integration.messenger.MessengerAccount
import com.daldario.cloud.ui.fragments.ChatFragment
import com.daldario.cloud.ui.structure.controller.ChatController
import com.daldario.cloud.ui.structure.controller.MapElementStorage
import com.daldario.cloud.ui.structure.elements.StorableChatElement
import com.daldario.cloud.ui.structure.handlers.ChatUIHandler
import com.daldario.cloud.ui.structure.handlers.SDKHandlerFactory
import com.daldario.cloud.ui.structure.history.ChatElementListener
import com.daldario.cloud.ui.structure.history.HistoryCallback
import com.daldario.cloud.ui.views.ChatInputView
import com.galdedex.dx.react.modules.daldarioCloud.DaldarioCloudActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.messenger.MessengerServer

/** A chat's history on screen, from the SDK's entry: what the messenger server keeps, and what the host stored. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatHistoryTest {
    /**
     * The server starts at field initialisation and registers the deployment that open() loads.
     */
    private val server = MessengerServer().start().apply {
        register(MessengerServer.Deployment("dep-1"))
        agent = { it.conversation.reply("Hello, ${it.text}!") }
    }
    /**
     * Hosts still to finish in tearDown; firstChat removes and finishes its own.
     */
    private val hosts = ArrayList<ActivityController<DaldarioCloudActivity>>()

    /** Whether the chat last opened has started, as its host listener hears. */
    private var started = false

    /** The host's element listener, keeping the chat's elements in a MapElementStorage. */
    private val storage = MapElementStorage()
    private val stored = object : ChatElementListener {
        override fun onStore(element: StorableChatElement) = storage.store(element.id, element)
        override fun onUpdate(id: String, element: StorableChatElement) = storage.update(id, element)
        // Every fetch is answered at once with storage.getRange(from, -1).
        override fun onFetch(from: Int, direction: Int, callback: HistoryCallback) = callback.onReady(from, direction, storage.getRange(from, -1))
    }

    /**
     * Property initialisers and init blocks run in the order they are written, so server.url
     * already exists here.
     */
    init {
        LocalHost.baseUrl = server.url
        ChatController.handlerFactory = SDKHandlerFactory()
    }

    @After
    fun tearDown() {
        hosts.forEach { it.finishHost() }
        LocalHost.baseUrl = null
        server.shutdown()
    }

    /** Loads the messenger chat into a new host, which gives the chat [elements] as its element listener. */
    private fun open(elements: ChatElementListener? = null): View {
        val activity = Robolectric.buildActivity(DaldarioCloudActivity::class.java).also { hosts.add(it) }.setup().get()
        // Reset for each open, so send() waits for this chat's own "Started" state.
        started = false
        val response = ChatController.load(activity, MessengerAccount("dep-1", "example.test"), object : EventListener {
            override fun handleEvent(name: String, event: Event) {
                if (event is StateEvent && event.state == "Started") started = true
            }
        })
        ((response.fragment as ChatFragment).chatHandler as ChatUIHandler).setChatElementListener(elements)
        activity.supportFragmentManager.beginTransaction().add(com.galdedex.dx.R.id.chat_container, response.fragment).commitNow()
        return response.fragment.requireView()
    }

    /** Waits until the texts of the screen's bubbles (without their statuses) satisfy [done]; returns them. */
    private fun View.awaitTexts(done: (List<String>) -> Boolean): List<String> {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // Text from the first " [" on is dropped, so a status such as " [Delivered]" does not
            // affect comparisons.
            val texts = findViewById<RecyclerView>(R.id.chat_list)!!.bubbleRows().map { it.substringBefore(" [") }
            if (done(texts)) return texts
            // After ten seconds the assertion fails and reports the rows then shown.
            assertTrue("rows: $texts", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
        }
    }

    private fun View.send(text: String) {
        // Sending waits for at least one row and for the chat to have started.
        awaitTexts { it.isNotEmpty() && started }
        val input = findViewById<ChatInputView>(R.id.chat_input)!!
        input.binding.chatInputText.setText(text)
        input.binding.chatSend.altSend.performClick()
    }

    /** A first chat's exchange: the chat's start message, "Jana" and the agent's answer. */
    private fun firstChat(elements: ChatElementListener? = null): List<String> {
        val screen = open(elements)
        screen.send("Jana")
        // The exchange is finished once the last two rows are the user's text and the agent's
        // reply.
        val texts = screen.awaitTexts { it.takeLast(2) == listOf("Jana", "Hello, Jana!") }
        // firstChat expects to be the first host opened; removing it from hosts keeps tearDown
        // from finishing it twice.
        hosts.removeAt(0).finishHost()
        return texts
    }

    @Test
    fun conversationOpenedAgainShowsItsEarlierMessagesOnce() {
        firstChat()
        val screen = open()
        // The reopened chat shows the server's two earlier messages, each only once, and not the
        // first chat's start message.
        screen.awaitTexts { it == listOf("Jana", "Hello, Jana!") }
        screen.send("again")
        // A new exchange is appended after the restored one, with no repeats.
        screen.awaitTexts { it == listOf("Jana", "Hello, Jana!", "again", "Hello, again!") }
    }

    @Test
    fun elementsTheHostStoredShowAgainOnASecondLoad() {
        val first = firstChat(stored)
        // The start message, "Jana" and the reply.
        assertEquals(3, first.size)
        // A second load with the same listener shows exactly the three elements the first chat
        // stored.
        open(stored).awaitTexts { it == first }
    }

    @Test
    fun oldSchemeStoredElementComesBackMigrated() {
        val old = object : StorableChatElement {
            // A key in the older JSON form, with no class name in it.
            override val storageKey = """{"type":2,"chatStatement":{"text":"Stored long ago","timestamp":5000,"sId":"old1"}}""".toByteArray()
            override val id = "old1"
            override val timestamp = 5000L
            override val type = 2
            override val scope = StatementScope.AsyncScope
        }
        storage.store(old.id, old)
        open(stored).awaitTexts { it.firstOrNull() == "Stored long ago" }
        // After loading, the stored entry has been rewritten with a key that contains "CLASSNAME".
        assertTrue(String(storage.get("old1")!!.storageKey), "CLASSNAME" in String(storage.get("old1")!!.storageKey))
    }
}
