package com.galdedex.dx.react.modules.notification

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk

/**
 * Lets JavaScript set the Marketing Cloud contact key. MarketingCloudSDK holds push registration
 * back until one is set.
 */
class NotificationModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    @ReactMethod
    fun setContactKey(contactKey: String) {
        SFMCSdk.requestSdk { sdk -> sdk.identity.setProfileId(contactKey) }
    }

    override fun getName(): String = "Notification"
}
