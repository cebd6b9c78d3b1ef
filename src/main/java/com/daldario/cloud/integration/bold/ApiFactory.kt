/*
 * Builds HTTP requests for chat file transfer and configuration: a JSON POST that asks for an
 * upload URL, a PUT that validates an upload token, a multipart POST that carries the file bytes,
 * and a GET for the async chat configuration. The upload-URL and validation requests share one
 * path builder keyed by account id and server set.
 */
package com.daldario.cloud.integration.bold

import com.daldario.cloud.core.utils.asByteArray
import com.daldario.cloud.core.utils.network.HttpRequest
import com.daldario.cloud.core.utils.network.MultipartRequest
import com.daldario.cloud.integration.bold.visitorapi.internal.RequestUtil
import com.daldario.cloud.integration.utils.EndpointConfig

object ApiFactory {
    @Synchronized
    fun createUploadUrlRequest(params: Map<String, String>) : HttpRequest {
        val request =
            HttpRequest(
                null,
                "https:/" + getUploadUriPath(
                    params["accountId"] ?: "",
                    params["serverSet"] ?: ""
                )
            )
        // Keys missing from params become null values in the body, while a missing accountId or
        // serverSet becomes an empty string in the URL.
        request.body = mapOf(
            "chatId" to params["chatId"],
            "clientId" to params["clientId"],
            "personId" to params["visitorId"],
            "personType" to "VISITOR",
            "fileName" to params["fileName"],
            "fileSize" to params["fileSize"],
            "fileType" to params["fileType"])
            .asByteArray()
        request.method = "POST"
        request.headers = mutableMapOf(
            "Accept" to "application/json",
            "Content-type" to "application/json"
        )
        return request
    }

    /**
     * The server set goes straight after "upload" in the host name, so "2" gives
     * upload2.boldchat.com, and the account id appears twice in the path.
     */
    @Synchronized private fun getUploadUriPath(accountId: String, serverSet: String = ""): String {
        return "/upload$serverSet.boldchat.com/aid/$accountId/account-id/$accountId/v1/files"
    }

    @Synchronized
    fun createValidateUploadRequest(accountId: String, token: String, serverSet:String = ""): HttpRequest {
        // The token is added as one more path segment after /v1/files.
        val request =
            HttpRequest(url = "https:/" + getUploadUriPath(accountId, serverSet) + "/" + token)
        request.method = "PUT"
        return request
    }

    @Synchronized
    fun createUploadRequest(uploadUrl: String, name: String, content: ByteArray): MultipartRequest {
        val request = MultipartRequest(uploadUrl)
        request.method = "POST"
        request.body = content
        request.fileParam = name
        return request
    }

    fun createGetAsyncConfigRequest(accountId: Long,
                                    apiKey: String,
                                    endpointConfig: EndpointConfig,
                                    languageCode: String? = null,
                                    getBrandings: Boolean = true): HttpRequest {
        val env = endpointConfig.environment
        val domain = endpointConfig.domainPostfix
        // The getBrandings flag sets both branding query parameters at once, and env and domain
        // come from the endpoint configuration.
        var url = "https://api${env}.boldchat.$domain/aid/$accountId/rest/json/v1/getAsyncChatConfig?" +
                "IncludeBrandingValues=$getBrandings&IncludeLayeredBrandingValues=$getBrandings"
        if (languageCode != null) {
            url += "&Language=$languageCode"
        }
        val request = HttpRequest(url = url)
        request.method = "GET"
        request.headers = mutableMapOf(
            "Accept" to "application/json",
            "Content-type" to "application/json",
            "Authorization" to RequestUtil.getAuthorizationHeader(apiKey)
        )
        return request
    }
}
