/*
 * Event names as lowercase snake_case strings, grouped under a source-retained StringDef so lint
 * flags any annotated String whose value is not one of these constants; the annotation is dropped
 * at compile time, so only the string values reach runtime.
 */
package com.daldario.cloud.core.utils;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Notification constants
 */
@Retention(RetentionPolicy.SOURCE)
@StringDef({Notifications.ReadoutStart, Notifications.ReadoutEnd, Notifications.ReadoutStopRequest, Notifications.VoiceStopRequest, Notifications.RemovablesUpdate, Notifications.RemovablesUpdate_elementId, Notifications.ClearSticky, Notifications.UploadStart, Notifications.UploadEnd, Notifications.UploadProgress, Notifications.UploadFailed,
        Notifications.TestNotifications, Notifications.QueuePosition, Notifications.ChatAccepted, Notifications.ChatEnd, Notifications.ChatInterruption})
public @interface Notifications {

    public static final String ReadoutStart = "readout_start";
    public static final String ReadoutEnd = "readout_end";
    public static final String ReadoutStopRequest = "readout_stop_request";
    public static final String VoiceStopRequest = "voice_stop_request";
    public static final String RemovablesUpdate = "removables_update";
    // Listed in the StringDef with the event names, so lint accepts this element-id value wherever
    // the annotation is applied.
    public static final String RemovablesUpdate_elementId = "removable_element_id";
    public static final String ClearSticky = "clear_sticky_element";
    public static final String UploadStart = "upload_start";
    public static final String UploadEnd = "upload_end";
    public static final String UploadProgress = "upload_progress";
    public static final String UploadFailed = "upload_failed";
    // The only camelCase value here, so matching code must use this exact spelling.
    public static final String TestNotifications = "injectNotification";

    /**
     * Chat specific notifications
     */
    public static final String QueuePosition = "queue_position";
    // Unlike the other values, this one carries an "on_" prefix.
    public static final String ChatAccepted  = "on_chat_accepted";
    public static final String ChatEnd = "on_chat_end";
    public static final String ChatInterruption = "chat_interruption";
}
