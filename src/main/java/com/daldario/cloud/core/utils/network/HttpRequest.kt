package com.daldario.cloud.core.utils.network

/**
 * A request for [DataManager][com.daldario.cloud.core.utils.data.DataManager]. An image request
 * ([isImage]) answers a Bitmap, kept under [key] once fetched.
 */
open class HttpRequest @JvmOverloads constructor(
    val key: String? = null,
    var url: String = "",
    var body: ByteArray? = null,
    val isImage: Boolean = false
) {
    var method: String = "GET"
    var headers: MutableMap<String, String> = mutableMapOf()

    override fun toString(): String = "$method $url"
}

/** A file sent as multipart form data under the name [fileParam]; [progressBlock] gets 0 to 100. */
class MultipartRequest(url: String) : HttpRequest(url = url) {
    var fileParam: String? = null
    var progressBlock: ((Int) -> Unit)? = null
}
