/*
 * Chat setting names in PascalCase, unlike the '#'-separated branding keys, grouped under a
 * source-retained StringDef so lint accepts only these two values.
 */
package com.daldario.cloud.integration.bold.core.def_annotaions;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Chat specific configuration keys
 */
@Retention(RetentionPolicy.SOURCE)
@StringDef({ ChatSettingsKeys.EnableEmailTranscript, ChatSettingsKeys.EnableFileUpload })
public @interface ChatSettingsKeys {
    String EnableEmailTranscript = "ShowTranscriptButton";
    String EnableFileUpload = "EnableFileTransfer";
}
