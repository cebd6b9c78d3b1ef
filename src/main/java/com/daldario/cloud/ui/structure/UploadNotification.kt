package com.daldario.cloud.ui.structure

import com.daldario.cloud.core.utils.Notification
import com.daldario.cloud.integration.utils.FileUploadInfo

/** A notice of an upload's step ("upload_start", "upload_end", "upload_failed") for its file. */
open class UploadNotification(notification: String, val uploadInfo: FileUploadInfo) : Notification(notification, uploadInfo)

/** A notice of how much of the file is uploaded, 0 to 100. */
class ProgressNotification(uploadInfo: FileUploadInfo, val progress: Int) : UploadNotification("upload_progress", uploadInfo)
