/*
 * Maps the numeric codes of ErrorCodes to lowercase snake_case names, with the extension and the
 * top-level function giving the same answer.
 */
package com.daldario.cloud.integration.core

import com.daldario.cloud.integration.core.annotations.ErrorCodes

/** The name of an error code of [ErrorCodes]; [default] for any other code. */
fun Int.parseErrorCode(default: String = "unknown_error"): String = when (this) {
    ErrorCodes.PERMISSION_ERROR -> "permission_error"
    ErrorCodes.SERVICE_UNAVAILABLE_ERROR -> "service_unavailable_error"
    ErrorCodes.INPUT_OUTPUT_ERROR -> "input_output_error"
    ErrorCodes.UNKNOWN_EXCEPTION -> "unknown_exception"
    ErrorCodes.JSON_PARSE_ERROR -> "json_parse_error"
    ErrorCodes.TIMEOUT_ERROR -> "timeout_error"
    ErrorCodes.MESSAGE_ERROR -> "message_error"
    ErrorCodes.TEMPORARY_DISCONNECTION_ERROR -> "temporary_disconnection_error"
    ErrorCodes.FORM_SUBMISSION_ERROR -> "form_submission_error"
    else -> default
}

/**
 * The extension and this function would both compile to a static parseErrorCode(int, String) on
 * the same class, so this one gets another JVM name to avoid the clash.
 */
@JvmName("parseErrorCodeOf")
fun parseErrorCode(code: Int, default: String): String = code.parseErrorCode(default)
