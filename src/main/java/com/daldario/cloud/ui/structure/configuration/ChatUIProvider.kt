package com.daldario.cloud.ui.structure.configuration

import android.content.Context
import com.daldario.cloud.integration.bot.BotChatSettings
import com.daldario.cloud.integration.core.configuration.ChatSettings
import com.daldario.cloud.integration.core.configuration.FeedbackFtr


/**
 * The look of a chat's screen: the providers of its elements, headers, times and queue strip, its
 * text style, and the UI features set for it (which win over the features' defaults).
 */
open class ChatUIProvider(context: Context) {
    val datestampUIProvider = DatestampUIProvider(context)
    val timestampUIProvider = TimestampUIProvider(context)
    val chatElementsUIProvider = ChatElementsUIProvider(context, datestampUIProvider, timestampUIProvider)
    val queueCmpUIProvider = QueueCmpUIProvider()
    internal val chatInputUIProvider = ChatInputUIProvider(context)
    var textStyleConfig: StyleConfig = StyleConfig.empty()

    private val features = mutableMapOf<String, Boolean>()

    fun setEnabled(name: String, enabled: Boolean?) {
        if (enabled == null) features.remove(name) else features[name] = enabled
    }

    /** Null for a feature this provider leaves unset. */
    open fun isEnabled(name: String): Boolean? = features[name]
}

/** The queue strip: whether it offers to cancel the wait. */
class QueueCmpUIProvider {
    val queueUIConfig = QueueUIConfig()

    class QueueUIConfig {
        var enableCancel: Boolean = true
    }
}

/**
 * A chat's settings and the look of its screen; a feature is read from the settings, then from the
 * look, then from the default given.
 */
class ConfigurationRepository<T : ChatSettings>(
    var chatSettings: T,
    var uiConfiguration: ChatUIProvider
) {
    /** The look, when one is set. */
    val safeUiConfiguration: ChatUIProvider?
        get() = uiConfiguration

    fun isEnabled(name: String, default: Boolean? = null, data: Any? = null): Boolean? =
        chatSettings.isEnabled(name, null, data) ?: uiConfiguration.isEnabled(name) ?: default
}

/** The feedback feature of a bot's settings; other chats have none enabled. */
fun ChatSettings.feedback(): FeedbackFtr = (this as? BotChatSettings)?.feedback ?: FeedbackFtr()
