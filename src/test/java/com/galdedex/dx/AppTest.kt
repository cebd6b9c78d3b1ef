/*
 * Checks what the app sets up at start and what its bridge modules do, under Robolectric with the
 * real MainApplication. Before each test, the application is started through AppHost and the
 * SFMCSdk instance is taken from requestSdk. Tests then read push settings, launch intents and
 * identity from that instance. The email tests register mail apps on the shadow package manager
 * and read the outcome from a recording Promise.
 */
package com.galdedex.dx

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import com.facebook.react.bridge.ReactApplicationContext
import com.galdedex.dx.react.modules.emailLauncher.EmailLauncherModule
import com.galdedex.dx.react.modules.notification.NotificationModule
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions
import com.salesforce.marketingcloud.notifications.NotificationMessage
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@Config(application = MainApplication::class)
@LazyApplication(LazyLoad.ON)
class AppTest {
    private lateinit var app: MainApplication
    /**
     * Set inside the requestSdk callback. If the callback has not run when a test reads it, the
     * lateinit access throws.
     */
    private lateinit var sdk: SFMCSdk

    @Before
    fun start() {
        app = AppHost.start()
        SFMCSdk.requestSdk { sdk = it }
    }

    @Test
    fun startSetsUpReactNativeAndPush() {
        val manager = app.reactNativeHost.reactInstanceManager
        // Packages are compared by simple class name. CoreModulesPackage and DebugCorePackage are
        // filtered out so the assert checks only the app's own list, in order.
        val packages = manager.packages.map { it.javaClass.simpleName }
        assertEquals(
            listOf("MainReactPackage", "EmailLauncherPackage", "NotificationPackage", "DaldarioCloudPackage"),
            packages.filter { it != "CoreModulesPackage" && it != "DebugCorePackage" }
        )
        var pushEnabled = false
        // mp hands the push module to a callback, so its flag is copied out into a local.
        sdk.mp { pushEnabled = it.pushMessageManager.isPushEnabled }
        assertTrue(pushEnabled)
    }

    @Test
    fun pushTapOpensTheUrlOrMainActivity() {
        val options: NotificationCustomizationOptions = sdk.config.pushModuleConfig!!.notificationCustomizationOptions!!
        // launchIntent returns a PendingIntent, and savedIntent exposes the Intent it wraps. A
        // message with a URL yields ACTION_VIEW of that URL. A message without one yields an
        // intent for MainActivity.
        val withUrl = shadowOf(options.launchIntentProvider.launchIntent(app, NotificationMessage("https://example.test/offer")))
            .savedIntent
        assertEquals(Intent.ACTION_VIEW, withUrl.action)
        assertEquals(Uri.parse("https://example.test/offer"), withUrl.data)
        val withoutUrl = shadowOf(options.launchIntentProvider.launchIntent(app, NotificationMessage())).savedIntent
        assertEquals(ComponentName(app, MainActivity::class.java), withoutUrl.component)
    }

    @Test
    fun contactKeyModuleSetsTheKey() {
        NotificationModule(ReactApplicationContext(app)).setContactKey("contact-42")
        // The contact key passed to the module ends up as the SDK identity's profileId.
        assertEquals("contact-42", sdk.identity.profileId)
    }

    @Test
    fun emailLauncherResolvesWithAChooserOfEachMailApp() {
        val mailto = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "someone@mail.example", null))
        val packageManager = shadowOf(app.packageManager)
        // Each mail package is registered both as a handler of the mailto intent and as having a
        // launcher activity. The chooser is then expected to list one initial intent per package,
        // in registration order.
        for (name in listOf("org.mail.one", "org.mail.two")) {
            packageManager.addResolveInfoForIntent(mailto, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = name; this.name = "$name.Compose" }
            })
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(name)
            packageManager.addResolveInfoForIntent(launch, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = name; this.name = "$name.Main" }
            })
        }
        val outcome = ArrayList<String>()
        EmailLauncherModule(ReactApplicationContext(app)).openEmailClient(AppHost.promise(outcome))
        // Exactly one Promise call, resolve, and only after that is the started chooser inspected.
        assertEquals(listOf("resolve"), outcome)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val apps = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { (it as Intent).`package` }
        assertEquals(listOf("org.mail.one", "org.mail.two"), apps)
    }

    @Test
    fun emailLauncherRejectsWithoutAMailApp() {
        val outcome = ArrayList<String>()
        // No mail app is registered in this test, so the module must reject.
        EmailLauncherModule(ReactApplicationContext(app)).openEmailClient(AppHost.promise(outcome))
        assertEquals(listOf("reject"), outcome)
    }
}
