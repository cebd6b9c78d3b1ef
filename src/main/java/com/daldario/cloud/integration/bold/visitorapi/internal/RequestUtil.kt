package com.daldario.cloud.integration.bold.visitorapi.internal

/** The headers that the live-chat service's requests carry. */
object RequestUtil {
    /** The service knows a visitor app by its api key, sent as a bearer token. */
    @JvmStatic
    fun getAuthorizationHeader(apiKey: String): String = "Bearer $apiKey"
}
