package com.daldario.cloud.integration.core

import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.integration.utils.FileUploadInfo

open class UploadResult(val data: FileUploadInfo?, var error: NRError? = null) {
    override fun toString(): String = "${javaClass.simpleName}(file: ${data?.name}, error: $error)"
}

/** The result of a submitted form: its type, the server's data, or an error. */
open class FormResults(val formType: String? = null, val data: Any? = null, val error: NRError? = null)

class PostchatResults(
    val transcriptForm: Boolean = false,
    val transcriptEmail: String? = null,
    error: NRError? = null
) : FormResults("postchat", null, error) {
    var submitMsg: String? = null
}
