package com.galdedex.dx.react.modules.daldarioCloud

import android.content.Intent

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Lets JavaScript open the chat screen.
 */
class DaldarioCloudModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    @ReactMethod
    fun openChat() {
        val intent = Intent(reactApplicationContext, DaldarioCloudActivity::class.java)
        // Started from the application context, not from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        reactApplicationContext.startActivity(intent)
    }

    override fun getName(): String = "DaldarioCloud"
}
