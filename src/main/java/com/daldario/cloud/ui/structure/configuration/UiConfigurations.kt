package com.daldario.cloud.ui.structure.configuration

import com.daldario.cloud.integration.core.configuration.VoiceSupport

object UiConfigurations {

    /**
     * The values of the UI features (ChatFeatures names) when nothing configures them.
     */
    object FeaturesDefaults {
        private val defaults: Map<String, Any> = mapOf(
            "chatbar" to true,
            "endLiveChatSupport" to true,
            "typingIndication" to true,
            "TimestampDisplay" to true,
            "FastScrollDelta" to 2,
            "VoiceSupport" to VoiceSupport.None
        )

        /** False for features without a Boolean default. */
        @JvmStatic
        fun isEnabled(name: String): Boolean = defaults[name] as? Boolean ?: false

        @JvmStatic
        fun getDefault(name: String): Any? = defaults[name]
    }
}
