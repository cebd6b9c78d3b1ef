package com.daldario.cloud.integration.bold.core

/**
 * open so a result can return the same language and form.
 */
open class LanguageChangeRequest (
    // language code
    var language: String,

    // when requesting a change, keep here any form you may have to preserve, e.g.:
    // - prechat form, before any submitting
    // - a WIP form to be sent to this language, if it doesn't exist
    var formData: FormData?
)
