package com.daldario.cloud.ui.views.autocomplete

import android.text.Spannable
import com.daldario.cloud.core.utils.NRError

/** Hears the suggestion chosen, and the errors of fetching suggestions. */
interface AutocompleteListener {
    fun onSelection(selected: Spannable)
    fun onError(error: NRError)
}
