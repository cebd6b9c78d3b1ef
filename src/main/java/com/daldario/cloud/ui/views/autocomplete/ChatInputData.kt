package com.daldario.cloud.ui.views.autocomplete

import com.daldario.cloud.integration.core.configuration.VoiceSettings

/**
 * What the chat's handler sets on the input bar: whether text can be typed, the hint, the voice
 * settings, the features of the bar, and what to do with a text that is sent.
 */
class ChatInputData {
    var inputEnabled: Boolean = true
    var voiceSettings: VoiceSettings? = null
    var uploadEnabled: Boolean = false
    var autocompleteEnabled: Boolean = false
    var typingMonitoringEnabled: Boolean = false
    val inputHints = InputHints()
    var onSend: ((CharSequence) -> Unit)? = null

    class InputHints {
        var idleHint: String? = null
    }
}
