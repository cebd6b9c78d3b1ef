/*
 * Stand-in for the Marketing Cloud SDK's notification types (the SDK is not served by the
 * registry): only the members MarketingCloudSDK calls, plus a message a test can build.
 */
package com.salesforce.marketingcloud.notifications

import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import android.app.NotificationManager as AndroidNotificationManager

class NotificationMessage(private val url: String? = null) {
    fun url(): String? = url
}

fun interface LaunchIntentProvider {
    fun launchIntent(context: Context, message: NotificationMessage): PendingIntent?
}

fun interface ChannelIdProvider {
    fun channelId(context: Context, message: NotificationMessage): String
}

class NotificationCustomizationOptions private constructor(
    val smallIconResId: Int,
    val launchIntentProvider: LaunchIntentProvider,
    val channelIdProvider: ChannelIdProvider
) {
    companion object {
        @JvmStatic
        fun create(smallIconResId: Int, launchIntentProvider: LaunchIntentProvider, channelIdProvider: ChannelIdProvider) =
            NotificationCustomizationOptions(smallIconResId, launchIntentProvider, channelIdProvider)
    }
}

object NotificationManager {
    const val DEFAULT_CHANNEL_ID = "marketing_cloud_default"

    /** Creates the default channel (again, when forceRecreate) and returns its id. */
    @JvmStatic
    fun createDefaultNotificationChannel(context: Context, forceRecreate: Boolean): String {
        val manager = context.getSystemService(AndroidNotificationManager::class.java)!!
        if (forceRecreate) manager.deleteNotificationChannel(DEFAULT_CHANNEL_ID)
        if (manager.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(DEFAULT_CHANNEL_ID, "Marketing", AndroidNotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        return DEFAULT_CHANNEL_ID
    }
}
