package com.galdedex.dx

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultReactActivityDelegate

/**
 * The app's React Native screen: the launcher, and what a push message without a URL opens.
 */
class MainActivity : ReactActivity() {

    /** The name under which the JavaScript bundle registers its root component. */
    override fun getMainComponentName(): String = "dx"

    override fun createReactActivityDelegate(): ReactActivityDelegate =
        DefaultReactActivityDelegate(this, mainComponentName, false)
}
