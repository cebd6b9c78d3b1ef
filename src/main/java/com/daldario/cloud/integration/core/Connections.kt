/*
 * Adds a TLS configuration to OkHttp client builders on devices older than Lollipop.
 */
package com.daldario.cloud.integration.core

import android.os.Build
import com.daldario.cloud.core.utils.network.TLSSocketFactory
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion

/**
 * Below API 21 it installs TLSSocketFactory with its trust manager and allows only cleartext, TLS
 * 1.2 modern, and compatible TLS specs. Newer devices leave the builder untouched.
 */
fun OkHttpClient.Builder.enableTLS() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        TLSSocketFactory().let {
            this.sslSocketFactory(it, it.getTrustManager())
                .connectionSpecs(
                    listOf(
                        ConnectionSpec.CLEARTEXT,
                        ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                            .tlsVersions(TlsVersion.TLS_1_2).build(),
                        ConnectionSpec.COMPATIBLE_TLS
                    )
                )
        }
}
