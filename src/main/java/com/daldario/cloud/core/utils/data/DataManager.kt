/*
 * Runs each request as a coroutine in one scope. execute does the blocking OkHttp call and turns
 * the result into a Response that holds either data or an error. Image requests are answered from
 * a cache shared by all instances, keyed by the request's key, and successful decodes are stored
 * there. Uploads wrap the multipart body so that the bytes written are reported as a percentage.
 */
package com.daldario.cloud.core.utils.data

import android.graphics.BitmapFactory
import android.util.LruCache
import com.daldario.cloud.core.utils.IOScope
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.network.HttpRequest
import com.daldario.cloud.core.utils.network.LocalHost
import com.daldario.cloud.core.utils.network.MultipartRequest
import com.daldario.cloud.core.utils.network.OnDataResponse
import com.daldario.cloud.core.utils.network.Response
import com.daldario.cloud.integration.core.enableTLS
import com.google.gson.GsonBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import okio.buffer
import okio.ForwardingSink
import java.io.IOException
import java.lang.reflect.Type

/**
 * Sends requests with OkHttp off the main thread, in [scope], and hands back the body parsed into
 * the callback's type, or an [NRError]: connection_error when the server can't be reached or the
 * URL can't be built, http_error (reason: the status code, description: the body) for an error
 * status, parse_error for a body that doesn't parse. Callbacks run on the scope's thread.
 */
class DataManager @JvmOverloads constructor(private val scope: CoroutineScope = IOScope()) {
    /**
     * Because the client is derived from LocalHost.httpClient, the baseUrl redirect interceptor
     * applies here too.
     */
    private val client = LocalHost.httpClient.newBuilder().apply { enableTLS() }.build()

    fun <T> fetchData(request: HttpRequest, callback: OnDataResponse<T>) {
        scope.launch {
            val response = execute<T>(request, callback.type, callback.typeAdapter, null)
            // The callback gets either onError or onResponse with the parsed data, never both.
            response.error?.let { callback.onError(it) } ?: callback.onResponse(response)
        }
    }

    fun upload(request: MultipartRequest, completion: (Response<*>) -> Unit) {
        scope.launch {
            // Only the "Content-type" spelling of the header sets the file part's media type, and
            // a missing body is sent as an empty file.
            val file = (request.body ?: ByteArray(0)).toRequestBody(request.headers["Content-type"]?.toMediaTypeOrNull())
            val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", request.fileParam ?: "file", file).build()
            // The completion gets the Response in both cases, with a Unit payload on success and
            // an NRError on failure.
            completion(execute<Unit>(request, Unit::class.java, null, ProgressBody(multipart, request.progressBlock)))
        }
    }

    private fun build(request: HttpRequest, body: RequestBody?): Request {
        // For the media type, "Content-type" is checked before "Content-Type", with JSON as the
        // fallback.
        val content = body ?: request.body?.toRequestBody(
            (request.headers["Content-type"] ?: request.headers["Content-Type"] ?: "application/json").toMediaTypeOrNull()
        )
        return Request.Builder().url(request.url).apply {
            request.headers.forEach { (name, value) -> header(name, value) }
        }.method(request.method, content ?: if (request.method == "GET" || request.method == "HEAD") null else ByteArray(0).toRequestBody()).build()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> execute(request: HttpRequest, type: Type, typeAdapter: Any?, body: RequestBody?): Response<T> {
        // A cache hit returns at once and makes no network call.
        if (request.isImage) request.key?.let { key -> images.get(key)?.let { return Response(it as T) } }
        val bytes = try {
            // use closes the response even on the early error return.
            client.newCall(build(request, body)).execute().use { response ->
                val bytes = response.body?.bytes() ?: ByteArray(0)
                if (!response.isSuccessful) {
                    // For a 404, for example, the reason is "404" and the description is the body
                    // text.
                    return Response(null, NRError("http_error", response.code.toString(), String(bytes)))
                }
                bytes
            }
        } catch (e: Exception) {
            // An IllegalArgumentException: the request's URL can't be built, so it never leaves.
            if (e !is IOException && e !is IllegalArgumentException) throw e
            // The reason is the exception's class name, such as UnknownHostException.
            return Response(null, NRError(NRError.ConnectionError, e.javaClass.simpleName, e.message))
        }
        return try {
            val data: Any? = when {
                // A body that does not decode as a bitmap throws, so it ends up as parse_error.
                request.isImage -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    ?.also { bitmap -> request.key?.let { images.put(it, bitmap) } }
                    ?: throw IllegalArgumentException("not an image")
                // Unit ignores the body, and String keeps it raw; other types go through Gson,
                // with the callback's adapter registered when one is given.
                type == Unit::class.java -> Unit
                type == String::class.java -> String(bytes)
                else -> GsonBuilder().apply { typeAdapter?.let { registerTypeAdapter(type, it) } }.create()
                    .fromJson<Any?>(String(bytes), type)
            }
            Response(data as T?)
        } catch (e: Exception) {
            Response(null, NRError("parse_error", e.javaClass.simpleName, e.message))
        }
    }

    /** Reports the share of [body] written, 0 (as it starts) to 100. */
    private class ProgressBody(private val body: RequestBody, private val progress: ((Int) -> Unit)?) : RequestBody() {
        override fun contentType(): MediaType? = body.contentType()
        override fun contentLength(): Long = body.contentLength()
        override fun writeTo(sink: BufferedSink) {
            val total = contentLength()
            // 0 is always reported first. When the length is unknown (-1) or zero, it is the only
            // report.
            progress?.invoke(0)
            var written = 0L
            val counting = object : ForwardingSink(sink) {
                override fun write(source: okio.Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    written += byteCount
                    // For example, with 500 of 2000 bytes written, 500*100/2000 reports 25.
                    if (total > 0) progress?.invoke((written * 100 / total).toInt())
                }
            }.buffer()
            body.writeTo(counting)
            // Bytes left in the buffer only pass through the counting write on flush, which lets
            // the last percentage be reported.
            counting.flush()
        }
    }

    companion object {
        /**
         * A shared cache of at most 20 decoded images.
         */
        private val images = LruCache<String, Any>(20)

        /**
         * The shared instance runs on its own IOScope.
         */
        @JvmField
        val instance = DataManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
