/*
 * Lookup keys for branding texts, restricted by a source-retained StringDef; each key has three
 * '#'-separated parts: an "api" or "custom" prefix, a section such as chat or prechat, and an item
 * name.
 */
package com.daldario.cloud.integration.bold.core.def_annotaions;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Branding configuration keys
 */
@Retention(RetentionPolicy.SOURCE)
@StringDef({BrandingKeys.ChatEnded, BrandingKeys.ChatDisconnected, BrandingKeys.OperatorEndChat, BrandingKeys.OperatorDefaultName, BrandingKeys.SendMessage, BrandingKeys.WaitingForOperator,
        BrandingKeys.ChatStarted, BrandingKeys.ChatEnd, BrandingKeys.QueuePosition, BrandingKeys.UnavailableConnection, BrandingKeys.FileExceedsLimit, BrandingKeys.FileTransferError, BrandingKeys.UnavailableGeneral,
        BrandingKeys.UnavailableEmail, })
public @interface BrandingKeys {
    // Every api key except UnavailableGeneral spells the same words as a string resource such as
    // api_chat_ended, with '#' where that uses '_'.
    String ChatEnded = "api#chat#ended";
    String ChatDisconnected = "api#chat#disconnected";
    String OperatorEndChat = "api#chat#operator_ended";
    String OperatorDefaultName = "api#chat#operator";
    String SendMessage = "api#chat#send_message";
    String WaitingForOperator = "api#chat#waiting_for_operator";
    // Named for chat start, yet this key sits under the prechat section.
    String ChatStarted = "api#prechat#start";
    // Distinct from ChatEnded: this key ends in "end", that one in "ended".
    String ChatEnd = "api#chat#end";
    String QueuePosition = "api#chat#queue_position";
    String UnavailableConnection = "api#generic#network_failed";
    String FileExceedsLimit = "custom#common#chat_window#send_file_error_message_oversize";
    String FileTransferError = "custom#common#chat_window#send_file_error_message";
    String UnavailableGeneral = "api#unavailable#unavailable";
    String UnavailableEmail = "api#chat#unavailable_email";
}
