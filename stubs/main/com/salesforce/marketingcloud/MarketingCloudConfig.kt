/*
 * Stand-in for the Marketing Cloud SDK's push module configuration (the SDK is not served by the
 * registry): only the members MarketingCloudSDK calls. It keeps the notification customisation.
 */
package com.salesforce.marketingcloud

import android.content.Context
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions

class MarketingCloudConfig private constructor(builder: Builder) {
    val notificationCustomizationOptions = builder.notificationCustomizationOptions

    class Builder {
        internal var notificationCustomizationOptions: NotificationCustomizationOptions? = null

        fun setDelayRegistrationUntilContactKeyIsSet(delay: Boolean) = this
        fun setApplicationId(applicationId: String) = this
        fun setAccessToken(accessToken: String) = this
        fun setSenderId(senderId: String) = this
        fun setMarketingCloudServerUrl(url: String) = this
        fun setMid(mid: String) = this
        fun setNotificationCustomizationOptions(options: NotificationCustomizationOptions) =
            apply { notificationCustomizationOptions = options }

        fun build(context: Context) = MarketingCloudConfig(this)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
