/*
 * Runs the app end to end in one Robolectric test and saves a PNG of each screen it reaches. It
 * opens MainActivity, then four chats in turn. The messenger, async and live chats each set the
 * shared static LocalHost.baseUrl to their own local server and set it back to null before
 * returning. The bot chat gives its server's url to the account instead. Each chat sends a message
 * through the input view's send button, then polls the main looper with awaitMain until enough
 * rows or the expected label appear. Only then does it take the screenshot and stop its server.
 */
package com.galdedex.dx

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.facebook.react.bridge.ReactApplicationContext
import com.galdedex.dx.react.modules.daldarioCloud.DaldarioCloudActivity
import com.galdedex.dx.react.modules.daldarioCloud.DaldarioCloudModule
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daldario.cloud.core.utils.network.LocalHost
import com.daldario.cloud.integration.async.AsyncAccount
import com.daldario.cloud.integration.bot.BotAccount
import com.daldario.cloud.ui.structure.controller.ChatController
import com.daldario.cloud.ui.views.ChatInputView
import com.galdedex.dx.configuration.BridgeConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import java.io.File
import com.daldario.cloud.integration.bold.BoldAccount
import stubs.async.AsyncChatServer
import stubs.bold.BoldServer
import stubs.bot.BotServer
import stubs.messenger.MessengerServer

/**
 * The README's start: the app in the Robolectric host. It opens MainActivity, then the chat
 * screen through the DaldarioCloud module (the messenger chat of the app's deployment, against the
 * local messenger server), then the SDK's chat screen of an async chat against the local async
 * chat server, then a bot chat against the local bot server, then a live chat against the local
 * live-chat server, and writes a PNG of each under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MainApplication::class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        // AppHost.start must run before anything touches the application: with lazy loading, the
        // application is only created inside it, after SoLoader is put in test mode.
        val app = AppHost.start()
        // setup() takes the activity through create, start and resume, so its view tree exists
        // before screenshot measures it.
        screenshot(Robolectric.buildActivity(MainActivity::class.java).setup().get(), "main")
        // The chats run one after another, never side by side, because the first three share the
        // one static LocalHost.baseUrl.
        messengerChat(app)
        asyncChat()
        botChat()
        liveChat()
    }

    /** The app's chat through the DaldarioCloud module, against the local messenger server. */
    private fun messengerChat(app: MainApplication) {
        // The chat is opened for the app's deployment, so the deployment ID that BridgeConfig
        // gives for "prod" is registered on the server before the module opens it.
        val server = MessengerServer().start()
        server.register(MessengerServer.Deployment(BridgeConfig.daldarioCloudDeploymentID("prod")))
        // The agent answers each visitor message by echoing its text. That reply becomes the third
        // row awaited below, after the start notice and the visitor's own message.
        server.agent = { it.conversation.reply("Thanks! An agent will look into \"${it.text}\" right away.", "Anna") }
        LocalHost.baseUrl = server.url
        // openChat only starts DaldarioCloudActivity through the context. The started intent is
        // taken from the shadow application and passed to buildActivity, so the activity runs with
        // the module's intent.
        DaldarioCloudModule(ReactApplicationContext(app)).openChat()
        val chat = Robolectric.buildActivity(DaldarioCloudActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // The waiting view turns GONE once the chat has started. ChatModuleTest shows it also
        // turns GONE on an error toast.
        awaitMain { chat.findViewById<View>(R.id.waiting)!!.visibility == View.GONE }
        // The chat fragment lives in R.id.chat_container, while the list and input inside it carry
        // IDs from the SDK's own R class.
        val screen = chat.supportFragmentManager.findFragmentById(R.id.chat_container)!!.requireView()
        val list = screen.findViewById<RecyclerView>(com.daldario.cloud.ui.R.id.chat_list)!!
        val input = screen.findViewById<ChatInputView>(com.daldario.cloud.ui.R.id.chat_input)!!
        // Setting the text and clicking altSend sends the message the same way a tap on send
        // would.
        input.binding.chatInputText.setText("Where is my parcel?")
        input.binding.chatSend.altSend.performClick()
        awaitMain { list.adapter!!.itemCount >= 3 }
        screenshot(chat, "chat")
        // Cleared before shutdown so later code doesn't reach a stopped server.
        LocalHost.baseUrl = null
        server.shutdown()
    }

    /** The SDK's chat screen for an async account, against the local async chat server. */
    private fun asyncChat() {
        val server = AsyncChatServer(agentName = "Alex").start()
        LocalHost.baseUrl = server.baseUrl
        val host = Robolectric.buildActivity(DaldarioCloudActivity::class.java).setup().get()
        // ChatController.load builds the chat for the account directly, without the module or its
        // intent. The returned fragment is therefore added by hand on the next line.
        val response = ChatController.load(host, AsyncAccount("async:app1:123:dev:secret"))
        // commitNow attaches the fragment synchronously, so requireView works right after.
        host.supportFragmentManager.beginTransaction().add(R.id.chat_container, response.fragment).commitNow()
        val list = response.fragment.requireView().findViewById<RecyclerView>(com.daldario.cloud.ui.R.id.chat_list)!!
        val input = response.fragment.requireView().findViewById<ChatInputView>(com.daldario.cloud.ui.R.id.chat_input)!!
        // Blocks until the server gets the "start-chat" request. Its senderId is where the agent's
        // message is sent.
        val chat = server.await("start-chat")
        awaitMain { list.adapter!!.itemCount >= 1 }
        server.agentSays(chat.senderId, "Hello! How can I help you today?")
        awaitMain { list.adapter!!.itemCount >= 2 }
        input.binding.chatInputText.setText("I'd like to check my order.")
        input.binding.chatSend.altSend.performClick()
        // Waits for the server to receive the visitor's message.
        server.await("conversation")
        // No row count is awaited here, so the sleep gives the answer time to be posted, and idle
        // then runs it on the main looper before the screenshot.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        screenshot(host, "async-chat")
        LocalHost.baseUrl = null
        server.shutdown()
    }

    /** The SDK's chat screen of a live chat, against the local live-chat server: an operator answers. */
    private fun liveChat() {
        // The operator is online from the start. The same name is later passed to accept and
        // expected in the chat bar.
        val server = BoldServer().apply { operatorOnline("Ann") }
        LocalHost.baseUrl = server.url
        val host = Robolectric.buildActivity(DaldarioCloudActivity::class.java).setup().get()
        val response = ChatController.load(host, BoldAccount(server.apiKey).apply { skipPrechat() })
        host.supportFragmentManager.beginTransaction().add(R.id.chat_container, response.fragment).commitNow()
        val list = response.fragment.requireView().findViewById<RecyclerView>(com.daldario.cloud.ui.R.id.chat_list)!!
        val input = response.fragment.requireView().findViewById<ChatInputView>(com.daldario.cloud.ui.R.id.chat_input)!!
        // The chat reaches the server's queue asynchronously, so the test waits for it and then
        // accepts the first queued chat by its id.
        awaitMain { server.queue.isNotEmpty() }
        val chat = server.queue.first().id
        server.accept(chat, "Ann")
        val agent = response.fragment.requireView().findViewById<TextView>(com.daldario.cloud.ui.R.id.chatbar_agent)!!
        // The chat bar showing the operator's name confirms the accept reached the app before
        // anything is typed.
        awaitMain { agent.text.toString() == "Ann" }
        input.binding.chatInputText.setText("Can I change my delivery address?")
        input.binding.chatSend.altSend.performClick()
        // The operator replies only once the visitor's message is in that chat's transcript on the
        // server.
        awaitMain { server.chats[chat]!!.transcript.isNotEmpty() }
        server.say(chat, "Of course! What is the new address?")
        awaitMain { list.adapter!!.itemCount >= 3 }
        screenshot(host, "live-chat")
        host.finish()
        LocalHost.baseUrl = null
        server.close()
    }

    /** The SDK's chat screen for a bot account, against the local bot server: a question and its answer. */
    private fun botChat() {
        val server = BotServer().start()
        val host = Robolectric.buildActivity(DaldarioCloudActivity::class.java).setup().get()
        // The server's url goes in as the account's domain, so this chat leaves LocalHost.baseUrl
        // untouched.
        val account = BotAccount("key").apply { domain = server.url; account = "acme"; knowledgeBase = "support" }
        val response = ChatController.load(host, account)
        host.supportFragmentManager.beginTransaction().add(R.id.chat_container, response.fragment).commitNow()
        val list = response.fragment.requireView().findViewById<RecyclerView>(com.daldario.cloud.ui.R.id.chat_list)!!
        val input = response.fragment.requireView().findViewById<ChatInputView>(com.daldario.cloud.ui.R.id.chat_input)!!
        // The first row appears on load, before any input. Three rows means that row plus the
        // question and its answer.
        awaitMain { list.adapter!!.itemCount >= 1 }
        input.binding.chatInputText.setText("I forgot my password")
        input.binding.chatSend.altSend.performClick()
        awaitMain { list.adapter!!.itemCount >= 3 }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        screenshot(host, "bot-chat")
        host.finish()
        server.shutdown()
    }

    /** Runs the main looper until [done], for up to 10 s. */
    private fun awaitMain(done: () -> Boolean) {
        // awaitMain sleeps 10 ms before each idle, so the looper runs at least once even if done
        // is already true. After 10 s it returns quietly with done still false. A timeout
        // therefore shows only in the screenshot or a later wait, not as a failure here.
        val deadline = System.currentTimeMillis() + 10_000
        do {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        } while (!done() && System.currentTimeMillis() < deadline)
    }

    /**
     * The decor view is measured and laid out at exactly 1080×1920, the size of the bitmap it is
     * drawn into. Files go under target/screens relative to the working directory, and mkdirs
     * creates that folder when it is missing.
     */
    private fun screenshot(activity: Activity, name: String) {
        val view = activity.window.decorView
        view.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
        )
        view.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote ${file.absolutePath}")
    }
}
