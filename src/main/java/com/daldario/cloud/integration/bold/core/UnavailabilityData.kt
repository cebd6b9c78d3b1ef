/*
 * Holds the strings and data for the form shown when chat can't start, keeping an optional
 * UnavailableReason beside the FormData state. Its keys set is rebuilt on each read and names the
 * strings the form looks up. introMessage and submitButton read the intro and close keys through
 * getString. The companion also holds further status keys that keys does not include.
 */
package com.daldario.cloud.integration.bold.core

import android.content.Context
import androidx.annotation.StringDef
import com.daldario.cloud.integration.bold.visitorapi.Form
import com.daldario.cloud.integration.core.UnavailableReason

/**
 * Strings and supplementary data for the form shown when chat is unavailable.
 */
class UnavailabilityData internal constructor(
    val unavailableReason: UnavailableReason?,
    chatForm: Form? = null,
    context: Context? = null
) : FormData(chatForm, context) {

    /**
     * The set of keys used to look up related strings in the UnavailabilityData strings map.
     */
    override val keys: Set<String>
        get() = mutableSetOf(
            IntroMessage,
            Close,
            EmailPlaceholder,
            Required,
            RequiredError,
            EmailedTo,
            InvalidEmail,
            InvalidInput,
            InvalidPhoneNumber
        )

    override val introMessage: String?
        get() = getString(IntroMessage)

    /**
     * Reads the Close key, which is also listed in keys.
     */
    override val submitButton: String?
        get() = getString(Close)

    /**
     * Fixed name for this form type, whatever the unavailableReason.
     */
    override val formType: String
        get() = "UnavailabilityForm"

    companion object {
        internal const val TAG_UnavailabilityData = "UnavailabilityData"

        // Headings.
        internal const val IntroMessage = "api#unavailable#intro"

        // Status texts.
        internal const val EmailedTo = "api#unavailable#emailed"
        /**
         * These status keys are absent from keys, yet the StringDef below still accepts them.
         */
        internal const val QueueFull = "api#unavailable#unavailable_max_queue"
        internal const val NoOperators = "api#unavailable#no_operators"
        internal const val OutsideHours = "api#unavailable#unavailable_hours_operators"
        internal const val Unknown = "api#unavailable#unavailable"
        internal const val Unsecure = "api#unsecure#message"
        internal const val ReachedLimit = "api#unavailable#unavailable_limit"
        internal const val UserBlocked = "api#unavailable#unavailable_blocked"
        internal const val NotConnected = "api#generic#network_failed"

        // Fields.
        internal const val EmailPlaceholder = "api#email_unavailable#placeholder"

        // Action texts.
        internal const val Close = "api#chat#close"

        /**
         * Lets lint check that String arguments marked UnavailabilityString are one of these keys.
         * SOURCE retention means there is no runtime check.
         */
        @StringDef(
            IntroMessage,
            Close,
            NoOperators,
            UserBlocked,
            Unknown,
            NotConnected,
            Unsecure,
            EmailPlaceholder,
            EmailedTo,
            OutsideHours,
            ReachedLimit,
            QueueFull
        )
        @Retention(AnnotationRetention.SOURCE)
        internal annotation class UnavailabilityString
    }
}
