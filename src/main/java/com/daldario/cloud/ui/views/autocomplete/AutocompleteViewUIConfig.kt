package com.daldario.cloud.ui.views.autocomplete

import android.content.Context

/** The autocomplete view's UI configuration; built from a context, or copied from another one. */
open class AutocompleteViewUIConfig {
    @Suppress("UNUSED_PARAMETER")
    internal constructor(context: Context)

    @Suppress("UNUSED_PARAMETER")
    internal constructor(uiConfig: AutocompleteViewUIConfig)
}
