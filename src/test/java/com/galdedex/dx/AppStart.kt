package com.galdedex.dx

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.facebook.react.bridge.ReactApplicationContext
import com.galdedex.dx.react.modules.daldarioCloud.DaldarioCloudActivity
import com.galdedex.dx.react.modules.daldarioCloud.DaldarioCloudModule
import android.view.View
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

/**
 * The README's start: the app in the Robolectric host. It opens MainActivity, then the chat
 * screen through the DaldarioCloud module, and writes a PNG of each under target/screens/.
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
