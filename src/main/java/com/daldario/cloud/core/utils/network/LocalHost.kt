package com.daldario.cloud.core.utils.network

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

/**
 * The fixed-host setting, off (null) by default. Set to a base URL on this machine, such as
 * "http://127.0.0.1:8080/", every request that the SDK's HTTP client sends (websocket upgrades
 * included) goes there instead of to its fixed host: scheme, host and port are replaced, the path
 * and the query stay.
 */
object LocalHost {
    @JvmStatic
    var baseUrl: String? = null

    /** The SDK's HTTP client; every client of the SDK is built from it. */
    @JvmStatic
    val httpClient: OkHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
        val request = chain.request()
        val local = baseUrl?.toHttpUrl()
        chain.proceed(
            if (local == null) request
            else request.newBuilder().url(
                request.url.newBuilder().scheme(local.scheme).host(local.host).port(local.port).build()
            ).build()
        )
    }.build()
}
