/*
 * Pairs an upload URL with an optional token, which defaults to null.
 */
package com.daldario.cloud.integration.bold.core

class UploadUrlResponse(
    val token: String? = null,
    val uploadUrl: String?
)
