/*
 * Integer error codes. The two positive values equal the HTTP status numbers 404 and 503, while
 * the rest count down from -100, so they can never equal an HTTP status.
 */
package com.daldario.cloud.integration.core.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings("SpellCheckingInspection")
@Retention(RetentionPolicy.SOURCE)
public @interface ErrorCodes {
    int PERMISSION_ERROR = 404;
    int SERVICE_UNAVAILABLE_ERROR = 503;
    int INPUT_OUTPUT_ERROR = -100;
    int UNKNOWN_EXCEPTION = -101;
    int JSON_PARSE_ERROR = -102;
    int TIMEOUT_ERROR = -103;
    int MESSAGE_ERROR = -104;
    int TEMPORARY_DISCONNECTION_ERROR = -105;
    int FORM_SUBMISSION_ERROR = -106;
}
