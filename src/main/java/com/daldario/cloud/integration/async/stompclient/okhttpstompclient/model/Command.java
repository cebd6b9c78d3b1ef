/*
 * STOMP command names, grouped under a source-retained StringDef so lint limits annotated String
 * values to these eleven constants.
 */
package com.daldario.cloud.integration.async.stompclient.okhttpstompclient.model;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stomp commands
 */
@Retention(RetentionPolicy.SOURCE)
@StringDef({ Command.CONNECT, Command.CONNECTED, Command.SEND, Command.SUBSCRIBED, Command.SUBSCRIBE, Command.UNSUBSCRIBE, Command.ACK, Command.NACK, Command.MESSAGE, Command.ERROR, Command.DISCONNECT })
public @interface Command {
    // The values are STOMP frame command names, sent and matched verbatim in uppercase.
    String CONNECT = "CONNECT";
    // Per the STOMP protocol, CONNECTED, MESSAGE and ERROR come from the server, while CONNECT,
    // SEND, SUBSCRIBE, UNSUBSCRIBE, ACK, NACK and DISCONNECT are sent by the client.
    String CONNECTED = "CONNECTED";
    String SEND = "SEND";
    String SUBSCRIBED = "SUBSCRIBED";
    String SUBSCRIBE = "SUBSCRIBE";
    String UNSUBSCRIBE = "UNSUBSCRIBE";
    String ACK = "ACK";
    String NACK = "NACK";
    String MESSAGE = "MESSAGE";
    String ERROR = "ERROR";
    String DISCONNECT = "DISCONNECT";
}
