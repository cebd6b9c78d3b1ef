package com.daldario.cloud.integration.core

import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.integration.utils.FileUploadInfo

/**
 * The class will hold bold token which you can use to send file or multiple files to the chat thread
 * @param uploadInfo the file or files info.
 * @param token is bold token, if any
 * @param error is [NRError], if any
 */
class BoldUploadResults(uploadInfo: FileUploadInfo, val token: String? = null, error: NRError? = null)
    : UploadResult(uploadInfo, error) {

    /**
     * Adds the token to the base text; "null" is printed when no token was given.
     */
    override fun toString(): String {
        return "${super.toString()}, token: $token"
    }
}
