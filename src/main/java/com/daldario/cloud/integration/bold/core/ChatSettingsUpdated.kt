package com.daldario.cloud.integration.bold.core

/** Told of the branding and chat-window settings that the live-chat service sends. */
interface ChatSettingsUpdated {
    fun onSettingsUpdated(chatSettings: BoldChatSettings)
}
