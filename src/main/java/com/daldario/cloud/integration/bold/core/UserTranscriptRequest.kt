package com.daldario.cloud.integration.bold.core

import com.daldario.cloud.core.utils.NRError

/** The answer to a visitor's request for the chat's transcript: the email form, or why not. */
class UserTranscriptRequest {
    var data: FormData? = null
    var error: NRError? = null
}
