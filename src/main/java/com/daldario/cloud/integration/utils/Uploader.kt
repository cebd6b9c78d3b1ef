package com.daldario.cloud.integration.utils

import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.integration.bold.AccountDetails
import com.daldario.cloud.integration.bold.core.BoldLiveUploader
import com.daldario.cloud.integration.core.UploadResult

/** Sends files to a chat. */
interface Uploader {
    fun upload(
        fileInfo: FileUploadInfo,
        accountDetails: AccountDetails?,
        onProgress: ((progress: Int) -> Unit)?,
        uploadCompletion: ((uploadResult: UploadResult) -> Unit)?
    )

    fun activeUploads(): Int

    fun stop()
}

/** The uploader of a chat kind; by default the live chat's, and none for the others. */
interface UploaderFactory {
    fun create(scope: StatementScope): Uploader? = when (scope) {
        StatementScope.BoldScope -> BoldLiveUploader()
        else -> null
    }
}

/** A file to upload: its name, MIME type, size in bytes and content. */
open class FileUploadInfo(
    val name: String,
    val type: String,
    val size: Int,
    var content: ByteArray? = null,
    val filePath: String? = null
) {
    var uploadUrl: String? = null
    var internal_extra: Any? = null
}
