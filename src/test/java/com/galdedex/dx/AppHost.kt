package com.galdedex.dx

import com.facebook.react.bridge.Promise
import com.facebook.soloader.SoLoader
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy

/**
 * The host's part of starting the app under Robolectric: SoLoader's test mode, then the
 * Application (test classes use @LazyApplication(ON), so it is created here, after that).
 */
object AppHost {
    fun start(): MainApplication {
        SoLoader.setInTestMode()
        return RuntimeEnvironment.getApplication() as MainApplication
    }

    /** A Promise that records the name of the method called ("resolve" or "reject"). */
    fun promise(outcome: MutableList<String>): Promise =
        Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, method, _ ->
            outcome.add(method.name)
            null
        } as Promise
}
