/*
 * Chat settings that keep a map of chat window settings next to the base branding. isEnabled
 * consults that map first for two feature names and otherwise defers to the base class; applyOther
 * copies the window settings from another BoldChatSettings after the base copy.
 */
package com.daldario.cloud.integration.bold.core

import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.integration.bold.core.def_annotaions.ChatSettingsKeys
import com.daldario.cloud.integration.core.annotations.ChatFeatures
import com.daldario.cloud.integration.core.configuration.ChatSettings

class BoldChatSettings : ChatSettings {

    @get:JvmName("chatWindowSettings")
    @set:JvmName("chatWindowSettings")
    var chatWindowSettings: Map<String, String> = emptyMap()

    constructor() : super()

    constructor(branding: Map<String, String>, settings: Map<String, String>) : super(branding) {
        chatWindowSettings = settings
    }

    override fun isEnabled(name: String, default: Boolean?, data: Any?): Boolean? {

        val key: String? = when {
            name == ChatFeatures.FileUpload -> {
                ChatSettingsKeys.EnableFileUpload
            }
            name == ChatFeatures.UserChatLogRequest -> {
                ChatSettingsKeys.EnableEmailTranscript
            }
            else -> {
                null
            }
        }

        // When the mapped key is present, its value decides: "true" in any letter case gives true
        // and any other text gives false. The base class is asked only for unmapped names or
        // absent keys.
        key?.let {
            chatWindowSettings[it]?.toBoolean()?.let { value ->
                return value
            }
        }

        // data that is not a StatementScope is passed on as null.
        return super.isEnabled(name, default, data as? StatementScope)
    }

    override fun applyOther(other: Any?) {
        super.applyOther(other)

        (other as? BoldChatSettings)?.let {
            chatWindowSettings = it.chatWindowSettings
        }
    }
}
