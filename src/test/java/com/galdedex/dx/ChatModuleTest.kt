package com.galdedex.dx

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daldario.cloud.core.utils.network.LocalHost
import com.daldario.cloud.integration.core.history.ChatDataProducer
import com.daldario.cloud.integration.messenger.MessengerEngine
import com.daldario.cloud.integration.utils.ChatEngineFactory
import com.daldario.cloud.ui.messenger.MessengerChatUIHandler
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
    private val deploymentId = BridgeConfig.daldarioCloudDeploymentID("prod")

    @Before
    fun setUp() {
        LocalHost.baseUrl = server.url
        // The messenger branch of SDKHandlerFactory, which is not in the build yet.
        ChatController.handlerFactory = HandlerFactory { context, _ ->
            ChatEngineFactory.Default().create(context, MessengerEngine::class.java)
                .let { MessengerChatUIHandler(context, it, it as ChatDataProducer) }
        }
    }

    @After
    fun tearDown() {
        ChatController.handlerFactory = null
        LocalHost.baseUrl = null
        server.shutdown()
    }

    private fun openChat(): DaldarioCloudActivity {
        DaldarioCloudModule(ReactApplicationContext(app)).openChat()
        return Robolectric.buildActivity(DaldarioCloudActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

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
        server.register(MessengerServer.Deployment(deploymentId, languages = listOf("de")))
        server.agent = { it.conversation.reply("Hallo, ${it.text}!", "Anna") }
        val activity = openChat()
        await("start") { activity.findViewById<View>(R.id.waiting)!!.takeIf { it.visibility == View.GONE } }
        val screen = activity.supportFragmentManager.findFragmentById(R.id.chat_container)!!.requireView()
        val list = screen.findViewById<RecyclerView>(com.daldario.cloud.ui.R.id.chat_list)!!
        val input = screen.findViewById<ChatInputView>(com.daldario.cloud.ui.R.id.chat_input)!!
        assertEquals("Nachricht eingeben", input.binding.chatInputText.hint.toString())
        fun rows(): List<String> {
            list.measure(0, 0)
            list.layout(0, 0, 1080, 1920)
            return (0 until list.adapter!!.itemCount).map { position ->
                list.findViewHolderForAdapterPosition(position)!!.itemView
                    .findViewById<TextView>(com.daldario.cloud.ui.R.id.bubble_text)!!.text.toString()
            }
        }

        input.binding.chatInputText.setText("Jana")
        input.binding.chatSend.altSend.performClick()
        val expected = listOf("Die Unterhaltung hat begonnen.", "Jana", "Hallo, Jana!")
        await("the agent's reply") { rows().takeIf { it == expected } }
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun inactiveDeploymentShowsTheError() {
        server.register(MessengerServer.Deployment(deploymentId, active = false))
        val activity = openChat()
        val error = await("error") { ShadowToast.getTextOfLatestToast() }
        assertEquals("The chat could not start: Conversation is disabled", error)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.waiting)!!.visibility)
    }
}
