/*
 * Holds the BotChat, the saved input state and the opening query for the autocomplete fragment.
 * Because the fragment scopes it to the activity, these outlive fragment recreation. It also
 * exposes single-event live data for errors, article selections, conversation ids and UI configs.
 */
package com.daldario.cloud.ui.views.autocomplete

import android.os.Bundle
import androidx.lifecycle.ViewModel
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.integration.bot.BotChat
import com.daldario.cloud.ui.utils.SingleLiveData

class BotCompletionViewModel : ViewModel() {
    /**
     * Stays null until the fragment first saves; null means a fresh start, so the opening query is
     * entered.
     */
    internal var savedState: Bundle? = null
    var botChat = BotChat()
    val onError = SingleLiveData<NRError>()
    val onSelection = SingleLiveData<Selection>()
    val onConversationIdUpdate = SingleLiveData<String>()
    /**
     * Used only when savedState is still null once the conversation is ready.
     */
    var openingQuery: CharSequence = ""

    /** The auto-complete UI configurations */
    internal val autocompleteUIConfig = SingleLiveData<AutocompleteViewUIConfig>()

    internal fun dispatchError(error: NRError) {
        onError.value = error
    }

    internal fun dispatchSelection(selection: Selection) {
        onSelection.value = selection
    }

    internal fun dispatchConversationId(conversationId: String) {
        onConversationIdUpdate.value = conversationId
    }

    /** The autoComplete View UI configuration */
     var uiConfig: AutocompleteViewUIConfig?
        get() = autocompleteUIConfig.value
        set(value) {
            // Setting this updates autocompleteUIConfig, whose observer in the fragment applies
            // the config to the input.
            autocompleteUIConfig.value = value
        }

}
