/*
 * Stand-in for the Marketing Cloud SDK's entry (the SDK is not served by the registry): only the
 * members the app calls. It keeps the configuration it was given, reports a successful start,
 * hands itself to requestSdk blocks once configured, and records push enabled and the contact key.
 */
package com.salesforce.marketingcloud.sfmcsdk

import android.content.Context
import com.salesforce.marketingcloud.MarketingCloudConfig

class SFMCSdkModuleConfig private constructor(val pushModuleConfig: MarketingCloudConfig?) {
    class Builder {
        var pushModuleConfig: MarketingCloudConfig? = null
    }

    companion object {
        @JvmStatic
        fun build(block: Builder.() -> Unit) = SFMCSdkModuleConfig(Builder().apply(block).pushModuleConfig)
    }
}

class InitializationStatus(val status: Int)

class PushMessageManager {
    var isPushEnabled = false
        private set

    fun enablePush() {
        isPushEnabled = true
    }
}

class PushModuleInterface {
    val pushMessageManager = PushMessageManager()
}

class Identity {
    var profileId: String? = null
        private set

    fun setProfileId(profileId: String) {
        this.profileId = profileId
    }
}

fun interface SFMCSdkReadyListener {
    fun ready(sdk: SFMCSdk)
}

class SFMCSdk private constructor(val config: SFMCSdkModuleConfig) {
    private val pushModule = PushModuleInterface()
    val identity = Identity()

    fun mp(block: (PushModuleInterface) -> Unit) = block(pushModule)

    companion object {
        private var instance: SFMCSdk? = null
        private val pending = ArrayList<SFMCSdkReadyListener>()

        @JvmStatic
        fun configure(context: Context, config: SFMCSdkModuleConfig, listener: (InitializationStatus) -> Unit) {
            val sdk = SFMCSdk(config)
            instance = sdk
            listener(InitializationStatus(1))
            pending.toList().also { pending.clear() }.forEach { it.ready(sdk) }
        }

        @JvmStatic
        fun requestSdk(listener: SFMCSdkReadyListener) {
            instance?.let { listener.ready(it) } ?: pending.add(listener)
        }
    }
}
