package com.daldario.cloud.integration.async.core;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * SOURCE retention limits this to compile-time checks; at runtime any String, including unlisted
 * values, can be passed where a reason is expected.
 */
@Retention(RetentionPolicy.SOURCE)
@StringDef({DisconnectionReason.UserDisconnected, DisconnectionReason.EndpointDisconnected, DisconnectionReason.Unknown, DisconnectionReason.Error})
public @interface DisconnectionReason {
    /**
     * User initiated disconnection of endpoint.
     */
    String UserDisconnected = "UserDisconnected";

    /**
     * Remote service initiated disconnection of endpoint.
     */
    String EndpointDisconnected = "EndpointDisconnected";

    /**
     * Disconnection reason is not known.
     */
    String Unknown = "Unknown";

    /**
     * Disconnection caused by an error.
     */
    String Error = "Error";
}
