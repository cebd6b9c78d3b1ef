package com.daldario.cloud.integration.messenger

import com.daldario.cloud.integration.core.configuration.ChatSettings

/** A messenger deployment's settings: message colours, auto start and languages. */
class MessengerSettings : ChatSettings() {
    override var uiSettings: Any? = MessengerUIConfig()
    var conversationAutoStartEnabled: Boolean? = null
    var defaultLanguage: String? = null
    var languages: List<String>? = null

    /** The language of the texts in branding. */
    var activeLanguage: String? = null
}

/** How the messages of each side look. */
class MessengerUIConfig {
    var incomingUI = MessageConfig()
    var outgoingUI = MessageConfig()
    var systemUI = MessageConfig()
}

/** Colours as "#rrggbb"; null values leave the UI's defaults. */
class MessageConfig {
    var enableAvatar: Boolean? = null
    var messageFontColor: String? = null
    var messageColor: String? = null
}
