package com.daldario.cloud.integration.bold.core

import com.daldario.cloud.core.utils.NRError

/**
 * error defaults to null, so a result built without one means success.
 */
class LanguageChangeResult (
    // language code
    language: String,

    // preserved form
    formData: FormData?,

    // null -> success
    var error: NRError? = null
) : LanguageChangeRequest (language, formData)
