package com.daldario.cloud.ui.views.autocomplete

import com.daldario.cloud.integration.core.configuration.VoiceSettings
import com.daldario.cloud.ui.structure.providers.AutocompleteProvider

/**
 * What the chat's handler sets on the input bar: whether text can be typed, the hint, the voice
 * settings, the features of the bar and where its suggestions come from, and what to do with a text
 * that is sent.
 */
class ChatInputData {
    var inputEnabled: Boolean = true
    var voiceSettings: VoiceSettings? = null
    var uploadEnabled: Boolean = false
    var autocompleteEnabled: Boolean = false
    var autocomplete: AutocompleteProvider? = null
    var typingMonitoringEnabled: Boolean = false
    val inputHints = InputHints()
    var onSend: ((CharSequence) -> Unit)? = null

    class InputHints {
        var idleHint: String? = null
    }
}
