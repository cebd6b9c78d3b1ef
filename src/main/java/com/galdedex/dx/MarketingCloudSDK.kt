/*
 * Configures the Salesforce Marketing Cloud SDK for push and then enables push through the SDK
 * instance. Credentials come from BridgeConfig for a fixed "prod" flavor, and registration is
 * delayed until a contact key is set. Notification options give the launcher icon, a per-message
 * tap PendingIntent and the default channel. The init result is only logged. Enabling push goes
 * through requestSdk instead of being called right after configure.
 */
package com.galdedex.dx

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.util.Log

import com.galdedex.dx.configuration.BridgeConfig
import com.salesforce.marketingcloud.MarketingCloudConfig
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions
import com.salesforce.marketingcloud.notifications.NotificationManager
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdkModuleConfig

import java.util.Random

class MarketingCloudSDK {
    companion object {
        fun initializeSDK(applicationContext: Application) {
            val flavor = "prod"
            SFMCSdk.configure(applicationContext, SFMCSdkModuleConfig.build {
                pushModuleConfig = MarketingCloudConfig.builder().apply {
                    this.setDelayRegistrationUntilContactKeyIsSet(true)
                    this.setApplicationId(BridgeConfig.marketingCloudApplicationId(flavor))
                    this.setAccessToken(BridgeConfig.marketingCloudAccessToken(flavor))
                    this.setSenderId(BridgeConfig.marketingCloudSenderId())
                    this.setMarketingCloudServerUrl("https://YOUR_TENANT_SUBDOMAIN.device.marketingcloudapis.com/")
                    this.setMid(BridgeConfig.marketingCloudMid())
                    this.setNotificationCustomizationOptions(
                        NotificationCustomizationOptions.create(R.mipmap.ic_launcher,
                            { context, notificationMessage ->
                                val pendingIntentId = Random().nextInt()
                                val url = notificationMessage.url()
                                // A message without a URL opens MainActivity; otherwise the URL is
                                // opened with ACTION_VIEW by whatever app handles it.
                                val launchIntent = if (url.isNullOrEmpty()) {
                                    Intent(context, MainActivity::class.java)
                                } else {
                                    Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                }
                                // FLAG_IMMUTABLE is required when targeting Android 12 or later.
                                PendingIntent.getActivity(
                                    context,
                                    pendingIntentId,
                                    launchIntent,
                                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                                )
                            },
                            { context, _ ->
                                NotificationManager.createDefaultNotificationChannel(context, true)
                            }
                        )
                    )
                }.build(applicationContext)
            }) { initStatus ->
                when (initStatus.status) {
                    // Only statuses 1 and -1 are logged; any other status is ignored.
                    1 -> {
                        Log.v("MarketingCloud", "Marketing Cloud init was successful")
                    }
                    -1 -> {
                        Log.e("MarketingCloud", "Marketing Cloud failed to initialize.")
                    }
                    else -> {}
                }
            }

            SFMCSdk.requestSdk { sdk ->
                sdk.mp {
                    it.pushMessageManager.enablePush()
                }
            }
        }
    }
}
