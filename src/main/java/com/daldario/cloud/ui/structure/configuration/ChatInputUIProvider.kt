/*
 * Supplies the chat input view. The factory creates a view provider, and the default factory then
 * gives it a config that joins the autocomplete uiConfig with the send component's config.
 */
package com.daldario.cloud.ui.structure.configuration

import android.content.Context

import com.daldario.cloud.ui.views.autocomplete.ChatAutocompleteUIConfig
import com.daldario.cloud.ui.views.autocomplete.ChatAutocompleteView
import com.daldario.cloud.ui.views.autocomplete.ChatInputUIConfig
import com.daldario.cloud.ui.views.autocomplete.ChatInputViewProvider

internal class ChatInputUIProvider(context: Context) :
    UIProvider<ChatInputUIProvider.ChatInputUIProviderFactory, Unit, Unit>() {

    val sendCmpUIProvider = SendCmpUIProvider(context)
    var uiConfig: ChatAutocompleteUIConfig = ChatAutocompleteUIConfig(context)

    override var overrideFactory: ChatInputUIProviderFactory = object : ChatInputUIProviderFactory {
        override fun create(context: Context): ChatInputViewProvider {
            // super.create runs the interface's default body, which makes a ChatAutocompleteView.
            // uiConfig is read on each call, so reassigning it affects only inputs created
            // afterwards.
            val provider = super.create(context)
            provider.setUiConfig(
                ChatInputUIConfig(uiConfig, sendCmpUIProvider.getUiConfig())
            )
            return provider
        }
    }

    interface ChatInputUIProviderFactory {
        fun create(context: Context): ChatInputViewProvider = ChatAutocompleteView(context)
    }
}
