package com.galdedex.dx

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.facebook.react.bridge.ReactApplicationContext
import com.galdedex.dx.react.modules.daldarioCloud.DaldarioCloudActivity
import com.galdedex.dx.react.modules.daldarioCloud.DaldarioCloudModule
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.daldario.cloud.core.utils.network.LocalHost
import com.daldario.cloud.integration.async.AsyncAccount
import com.daldario.cloud.integration.async.AsyncEngine
import com.daldario.cloud.integration.utils.ChatEngineFactory
import com.daldario.cloud.ui.async.AsyncChatUIHandler
import com.daldario.cloud.ui.structure.controller.ChatController
import com.daldario.cloud.ui.structure.handlers.HandlerFactory
import com.daldario.cloud.ui.views.ChatInputView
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
import stubs.async.AsyncChatServer

/**
 * The README's start: the app in the Robolectric host. It opens MainActivity, then the chat
 * screen through the DaldarioCloud module, then the SDK's chat screen of an async chat against the
 * local async chat server, and writes a PNG of each under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MainApplication::class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val app = AppHost.start()
        screenshot(Robolectric.buildActivity(MainActivity::class.java).setup().get(), "main")
        DaldarioCloudModule(ReactApplicationContext(app)).openChat()
        val chat = shadowOf(app).nextStartedActivity
        screenshot(Robolectric.buildActivity(DaldarioCloudActivity::class.java, chat).setup().get(), "chat")
        asyncChat()
    }

    /** The SDK's chat screen for an async account, against the local async chat server. */
    private fun asyncChat() {
        val server = AsyncChatServer(agentName = "Alex").start()
        LocalHost.baseUrl = server.baseUrl
        // The async branch of SDKHandlerFactory, which is not in the build yet.
        ChatController.handlerFactory = HandlerFactory { context, _ ->
            AsyncChatUIHandler(context, ChatEngineFactory.Default().create(context, AsyncEngine::class.java))
        }
        val host = Robolectric.buildActivity(DaldarioCloudActivity::class.java).setup().get()
        val response = ChatController.load(host, AsyncAccount("async:app1:123:dev:secret"))
        host.supportFragmentManager.beginTransaction().add(R.id.chat_container, response.fragment).commitNow()
        val list = response.fragment.requireView().findViewById<RecyclerView>(com.daldario.cloud.ui.R.id.chat_list)!!
        val input = response.fragment.requireView().findViewById<ChatInputView>(com.daldario.cloud.ui.R.id.chat_input)!!
        fun awaitRows(count: Int) {
            val deadline = System.currentTimeMillis() + 10_000
            while (list.adapter!!.itemCount < count && System.currentTimeMillis() < deadline) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        val chat = server.await("start-chat")
        awaitRows(1)
        server.agentSays(chat.senderId, "Hello! How can I help you today?")
        awaitRows(2)
        input.binding.chatInputText.setText("I'd like to check my order.")
        input.binding.chatSend.altSend.performClick()
        server.await("conversation")
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        screenshot(host, "async-chat")
        LocalHost.baseUrl = null
        server.shutdown()
    }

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
