package com.daldario.cloud.integration.bold.core

import android.content.Context
import androidx.annotation.StringDef
import com.daldario.cloud.integration.bold.visitorapi.Form

/**
 * A set of strings and supplementary data for the pre-chat form.
 */
class PreChatData internal constructor(chatForm: Form?,
                                       context: Context? = null
) : FormData(chatForm, context) {

    /**
     * The set of keys used to look up related strings in the PreChatData strings map.
     */
    override val keys: Set<String>
        get() = mutableSetOf(
            IntroMessage,
            StartChat,
            Required,
            RequiredError,
            DepartmentAvailable,
            DepartmentUnavailable,
            InvalidEmail,
            InvalidPhoneNumber,
            InvalidInput
                                    )

    /**
     * Comes from the strings map and can be null when the key has no value.
     */
    override val introMessage: String?
        get() = getString(IntroMessage)

    /**
     * The submit button is labelled with the StartChat text.
     */
    override val submitButton: String?
        get() = getString(StartChat)

    /**
     * Identifies this form type for callers that handle several forms.
     */
    override val formType: String
        get() = "PreChatForm"

    companion object {

        /**
         * Log tag for this class.
         */
        internal const val TAG_PreChatData = "PreChatData"

        // Headings.
        internal const val IntroMessage = "api#prechat#intro"

        // Status texts.
        internal const val DepartmentAvailable = "api#department#available"
        internal const val DepartmentUnavailable = "api#department#unavailable"

        // Action texts.
        internal const val StartChat = "api#prechat#start"

        /**
         * A lint-only check, so no annotation remains at runtime.
         */
        @StringDef(IntroMessage, StartChat, DepartmentAvailable, DepartmentUnavailable)
        @Retention(AnnotationRetention.SOURCE)
        internal annotation class PreChatString
    }
}
