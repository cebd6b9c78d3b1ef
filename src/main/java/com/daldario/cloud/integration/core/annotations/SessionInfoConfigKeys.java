/*
 * String key constants for session configuration, kept as implicitly static final fields of an
 * annotation type so each is inlined as a compile-time constant at its use. SOURCE retention does
 * not limit the constants, only places where the annotation is applied.
 */
package com.daldario.cloud.integration.core.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings({"unused", "SpellCheckingInspection"})
@Retention(RetentionPolicy.SOURCE)
public @interface SessionInfoConfigKeys {
    // Literal keys into the session configuration: each value names the entry read or written.
    String AckTimeout = "messageAckTimeout";
    String Logging = "logging";
    String PreviousSenderId = "previousSenderId";
    String ApplicationId = "applicationId";
    String ChatId = "chatId";
    String LastReceivedMessageId = "lastReceivedMessageId";
    String SenderId = "senderId";
    String WelcomeMessage = "welcomeMessage";
    String SkipPrechat = "skipPrechat";
    String ShouldStartNewChat = "shouldStartNewChat";
    String ProviderConfig = "providerConfig";
    String TokenStoreKey = "tokenStoreKey";
    String Domain = "domain";
    String IsTextOnly = "isTextOnly";
    // Unlike the camelCase keys above, this value is snake_case; match it exactly as written.
    String MISSING_DATA = "missing_data";
}
