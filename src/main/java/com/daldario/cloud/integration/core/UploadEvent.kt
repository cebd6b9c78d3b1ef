/*
 * Models an upload event: a progress event carrying FileUploadInfo and a percentage, or a results
 * event carrying UploadResult.
 */
package com.daldario.cloud.integration.core

import com.daldario.cloud.core.utils.Event
import com.daldario.cloud.integration.utils.FileUploadInfo

class UploadEvent private constructor(
    val desc:String,
    data: Any? = null
):Event("upload", data = data) {

    /**
     * Takes the info from the result's data when a result is held, else the payload itself when it
     * is a FileUploadInfo, else null.
     */
    val fileUploadInfo:FileUploadInfo? get() = results?.data ?:data as? FileUploadInfo
    val results:UploadResult? get() = data as? UploadResult

    var progress:Int = 0

    companion object {
        const val UploadProgress:String = "progress"
        const val UploadResults:String = "results"
    }

    constructor(progress:Int, fileUploadInfo: FileUploadInfo) : this(UploadProgress, fileUploadInfo) {
        this.progress = progress
    }
    constructor(results: UploadResult) : this(UploadResults, results)

}
