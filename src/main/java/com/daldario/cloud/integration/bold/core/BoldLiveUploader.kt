/*
 * Uploads a file on a coroutine scope in up to three network steps: after a local size check, it
 * fetches an upload URL using session info, sends the content to that URL, then registers the
 * upload using the token returned by the first step. The public entry point copies the account map
 * into fileInfo.internal_extra and launches one coroutine per upload, which runs uploadJob and
 * passes its result to the completion callback. Each network step wraps a DataManager callback in
 * suspendCancellableCoroutine and resumes only while the continuation is active. The scope's job
 * is the shared state: its children are counted as active uploads, and stop cancels them.
 */
package com.daldario.cloud.integration.bold.core

import android.util.Log
import com.daldario.cloud.core.utils.IOScope
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.data.DataManager
import com.daldario.cloud.core.utils.network.OnDataResponse
import com.daldario.cloud.core.utils.network.Response
import com.daldario.cloud.integration.bold.AccountDetails
import com.daldario.cloud.integration.bold.ApiFactory
import com.daldario.cloud.integration.core.BoldUploadResults
import com.daldario.cloud.integration.core.UploadResult
import com.daldario.cloud.integration.utils.FileUploadInfo
import com.daldario.cloud.integration.utils.Uploader
import java.lang.reflect.Type
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Every upload is launched as a child of this scope's job, so activeUploads and stop both act on
 * the same set of coroutines.
 */
internal class BoldLiveUploader(val coroutineScope: CoroutineScope = IOScope()) : Uploader {

    companion object {
        const val TAG = "uploader"
        /**
         * 25 * 1024 * 1024 = 26,214,400 bytes; only sizes strictly greater are rejected, so a file
         * of exactly this size passes.
         */
        private const val FileSizeLimit = 25 * 1024 * 1024
    }

    /**
     * Counts only direct children, meaning one per upload launched by the internal upload; the
     * async inside each is a grandchild and is not counted.
     */
    override fun activeUploads(): Int = coroutineScope.coroutineContext.job.children.count()

    /**
     * Built on the same scope as the uploads.
     */
    internal var dataManager: DataManager = DataManager(coroutineScope)

    override fun stop() {
        Log.v(TAG, "job has ${activeUploads()} children. going to cancel")
        // Cancels only the children, so the scope's job stays active and later uploads can still
        // launch.
        coroutineScope.coroutineContext.job.cancelChildren(CancellationException("uploads were canceled"))
    }


    /**
     * The lock covers only the dispatch; the work runs after launch, so the lock is released
     * before any upload step runs.
     */
    @Synchronized
    override fun upload(fileInfo: FileUploadInfo,
                        accountDetails: AccountDetails?,
                        onProgress: ((progress: Int) -> Unit)?,
                        uploadCompletion: ((uploadResult: UploadResult) -> Unit)?) {
        // With null accountDetails, the completion gets missing_params_error at once on the
        // caller's thread and nothing is launched. The stored map is read later as session info
        // and for accountId and serverSet.
        accountDetails?.apply {
            fileInfo.internal_extra = map
            // Inside apply, this call matches the three-argument internal overload, so it does not
            // recurse.
            upload(fileInfo, onProgress, uploadCompletion)
        } ?: run {
            uploadCompletion?.invoke(UploadResult(fileInfo, NRError("upload_error", "missing_params_error", "missing upload information")))
        }
    }

    internal fun upload(fileInfo: FileUploadInfo,
                        onProgress: ((progress: Int) -> Unit)?,
                        uploadCompletion: ((uploadResult: UploadResult) -> Unit)?) {
        coroutineScope.launch {
            var results: Deferred<UploadResult>? = null
            try {
                // The async is a child of this launch, so cancelling the launch also cancels it,
                // and await then throws CancellationException.
                results = async { uploadJob(fileInfo, onProgress) }
                Log.d(TAG, "[${Thread.currentThread().name}]: waiting for upload job results...")
                // The callback runs on the scope's dispatcher, not necessarily the main thread.
                uploadCompletion?.invoke(results.await())
                Log.i(TAG, "[${Thread.currentThread().name}]: >>>>>>>> upload job done!")
            } catch(canceled: CancellationException) {
                // coroutine canceled
                Log.v(TAG, "[${Thread.currentThread().name}]: got CancellationException...")
                // A "Canceled" result is reported only if this coroutine or the async was
                // cancelled; otherwise the exception is swallowed and no completion is delivered.
                if (!this.isActive || (results?.isCancelled == true)) {
                    Log.d(TAG, "[${Thread.currentThread().name}]: this.isActive ${this.isActive},  results?.isCancelled ${results?.isCancelled}")
                    uploadCompletion?.invoke(UploadResult(fileInfo, NRError("upload_error", "Canceled", "upload operation was canceled")))
                }
            }
        }
    }

    internal suspend fun uploadJob(fileInfo: FileUploadInfo,
                                   onProgress: ((progress: Int) -> Unit)? = null): UploadResult {

        // A validation error returns before any request is made.
        validateFile(fileInfo)?.also {
            return UploadResult(fileInfo, it)
        }

        // If internal_extra is not a Map, the cast yields null and getUploadUrl fails with
        // "session info is missing".
        val uploadUrlResults = getUploadUrl(fileInfo, fileInfo.internal_extra as? Map<String, String>)
        Log.d(TAG, "${Thread.currentThread().name}: got upload url results : ${uploadUrlResults}")
        // If the URL step failed, its error is carried forward with a null token; the upload is
        // skipped, and registration is skipped too because error is non-null.
        val multipartUploadResults = uploadUrlResults.error?.run {
            BoldUploadResults(fileInfo, null, this)
        } ?: run {
            doUpload(uploadUrlResults, onProgress)
        }

        Log.d(TAG, "${Thread.currentThread().name}: got multipart upload results: ${multipartUploadResults}")
        multipartUploadResults.run {
            // Registration runs only after a successful upload, and its result (null on success)
            // becomes the final error.
            if (error == null) error = registerUpload(this)
            Log.d(TAG, "${Thread.currentThread().name}: invoking uploadCompletion")
            // Clears the session map and content bytes from the returned data before handing it to
            // the caller.
            data?.internal_extra = null
            data?.content = null
            return this
        }
    }

    private fun validateFile(fileInfo: FileUploadInfo): NRError? {
        // check if given file is under limit (25MB)
        val errorInformation = when {
            // For example, a 30 MB file yields code "413".
            fileInfo.size > FileSizeLimit -> "413" to "file exceeds limit of 25MB" // Error 413 Payload Too Large
            // Zero size gives empty_response_error when content is present and
            // missing_params_error when it is null; negative sizes fall through as valid.
            fileInfo.size == 0 -> fileInfo.content?.run {"empty_response_error" to "upload content is empty"} ?: ("missing_params_error" to "Upload file is invalid")
            else -> null to null
        }
        // A null first element means no error.
        return errorInformation.first?.run {
            NRError("upload_error", this, errorInformation.second)
        }
    }

    private suspend fun doUpload(uploadResults: BoldUploadResults,
                                 onProgress: ((progress: Int) -> Unit)? = null): BoldUploadResults =
            suspendCancellableCoroutine {cont ->

                Log.i(TAG, "Uploading: ${Thread.currentThread().name}, uploadResults: $uploadResults}")

                // Both data and content must be present; otherwise control falls through to the
                // missing_params_error below.
                uploadResults.data?.run { content }?.run {
                    cont.invokeOnCancellation { Log.w(TAG, "doUpload:invokeOnCancellation: ${Thread.currentThread().name}") }
                    // A null uploadUrl is passed as an empty string.
                    ApiFactory.createUploadRequest(uploadResults.data?.uploadUrl?: "",
                                                       uploadResults.data?.name!!, this).apply {
                        this.progressBlock = onProgress

                        Log.i(TAG, "${Thread.currentThread().name}: uploadRequest: ${this}")

                         // The request is started only while the continuation is active.
                         if (cont.isActive)
                             dataManager.upload(this) {
                                // The response error is copied into the results (null on success)
                                // before resuming.
                                uploadResults.error = it.error
                                Log.i(TAG, "${Thread.currentThread().name}: on upload completion [cont.isActive = ${cont.isActive}],  uploadResults: $uploadResults")
                                if (cont.isActive) cont.resume(uploadResults)
                            }
                        // Returns from the lambda so the fallback error below is not applied.
                        return@suspendCancellableCoroutine
                    }
                }
                // otherwise resume with error...
                if (cont.isActive) {
                    // Reached only when data or content is null.
                    uploadResults.error = NRError("upload_error", "missing_params_error")
                    cont.resume(uploadResults)
                }
            }

    private suspend fun getUploadUrl(fileInfo: FileUploadInfo, sessionInfo: Map<String, String>?): BoldUploadResults {
        // Without session info, no request is made.
        if (sessionInfo == null) {
            return BoldUploadResults(fileInfo, null, NRError("upload_error", "missing_params_error", "session info is missing"))
        }

        return suspendCancellableCoroutine { cont ->
            val info = mutableMapOf<String, String>()
            info["fileName"] = fileInfo.name
            info["fileSize"] = fileInfo.size.toString()
            info["fileType"] = fileInfo.type

            // Session entries are added last, so they overwrite fileName, fileSize or fileType on
            // a key clash.
            info.putAll(sessionInfo)

            val urlRequest = ApiFactory.createUploadUrlRequest(info)
            cont.invokeOnCancellation { Log.w(TAG, "getUploadUrl:invokeOnCancellation: ${Thread.currentThread().name}") }
            dataManager.fetchData(urlRequest, object: OnDataResponse<UploadUrlResponse>{
                override fun onResponse(response: Response<UploadUrlResponse>) {
                    // An error goes to onError; data stores the URL on fileInfo for doUpload and
                    // resumes with the token; if there is neither, an empty_response_error is
                    // routed through onError.
                    response.error?.apply { onError(this) } ?: response.data?.let {
                        fileInfo.uploadUrl = it.uploadUrl
                        if (cont.isActive) cont.resume(BoldUploadResults(fileInfo, it.token))
                    } ?:onError(NRError("upload_error", "empty_response_error"))
                }

                override val type: Type
                    get() = UploadUrlResponse::class.java

                override fun onError(error: NRError) {
                    Log.e(TAG, "[${Thread.currentThread().name}]: !!! failed to get upload url: $error")
                    // Mutates the received error: its code moves to reason, so a code "404"
                    // becomes reason "404" under code "upload_error".
                    if (cont.isActive) cont.resume(BoldUploadResults(fileInfo, error =error.apply {
                        reason = errorCode
                        errorCode = "upload_error"
                        description = "failed to get upload url"
                    }))
                }
            })
        }
    }


    private suspend fun registerUpload(uploadResults: BoldUploadResults): NRError? = suspendCancellableCoroutine { cont ->
        Log.d(TAG, "${::registerUpload.name}:${Thread.currentThread().name}: token = ${uploadResults.token}, name = ${uploadResults.data?.name}")

        // Missing accountId or serverSet keys become empty strings in the request.
        val extra = if (uploadResults.data?.internal_extra is Map<*, *> ) uploadResults.data?.internal_extra as? Map<String, Any> else null
        val accountId = extra?.get("accountId") ?: ""
        val serverSet = extra?.get("serverSet") ?: ""
        val request = ApiFactory.createValidateUploadRequest("$accountId", uploadResults.token ?: "", "$serverSet")
        // Overwrites uploadUrl with the registration request URL, so the returned data carries
        // that URL, not the upload URL.
        uploadResults.data?.uploadUrl = request.url

        cont.invokeOnCancellation { Log.w(TAG, "registerUpload:invokeOnCancellation: ${Thread.currentThread().name}") }
        dataManager.fetchData(request, object: OnDataResponse<Unit>{
            // Any response counts as success, whatever its content.
            override fun onResponse(response: Response<Unit>) {
                // the response status is ignored
                if (cont.isActive) cont.resume(null)
            }

            override fun onError(error: NRError) {
                Log.e(TAG, "!!! failed to register uploaded file: $error")
                if (cont.isActive)  cont.resume(error.apply {
                    // Keeps an existing reason, unlike getUploadUrl, which always replaces it with
                    // the code.
                    reason = reason ?: errorCode
                    errorCode = "upload_error"
                    description = "failed to register uploaded file"
                })
            }

            // Unit is the response type, since the response body is not used.
            override val type: Type
                get() = Unit::class.java

        })
    }

    // Simulates an upload with fixed delays, without any network access.
    private suspend fun dummyUpload(fileInfo: FileUploadInfo,
                                    uploadCompletion: ((uploadResult: UploadResult) -> Unit)?) {
        Log.d(TAG, "starting to upload ${fileInfo.name} ...")
        // About one second passes before the switch to Main, and another inside it, so completion
        // arrives about two seconds after the start.
        delay(1000)
        withContext(Dispatchers.Main) {
            Log.d(TAG, "uploaded 50%")
            delay(1000)
            Log.d(TAG, "upload completed for ${fileInfo.name}")
            // Completion runs on the main dispatcher with a result that has no error; onProgress
            // is never reported here.
            uploadCompletion?.invoke(UploadResult(fileInfo))
        }
    }
}
