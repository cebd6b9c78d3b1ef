package com.daldario.cloud.ui.views.autocomplete

import com.daldario.cloud.ui.components.SendUIConfig

/**
 * The chat screen's input bar, as its ChatInputUIProvider creates it; the screen shows it as a
 * ChatInputView.
 */
interface ChatInputViewProvider {
    fun setUiConfig(uiConfig: ChatInputUIConfig)
}

/** The input bar's look: the autocomplete view's config, with the send button's. */
class ChatInputUIConfig(uiConfig: ChatAutocompleteUIConfig, val sendUIConfig: SendUIConfig?) :
    ChatAutocompleteUIConfig(uiConfig)
