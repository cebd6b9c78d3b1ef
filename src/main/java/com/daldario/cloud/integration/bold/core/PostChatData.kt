/*
 * Describes the form shown after a chat ends, keeping the EndedReason alongside the form and
 * context that FormData holds. The keys getter builds a new set on each read, listing the string
 * keys this form looks up. introMessage and submitButton resolve through getString with the intro
 * and done keys. Branding first sets the email field's heading, then defers to FormData.
 */
package com.daldario.cloud.integration.bold.core

import android.content.Context
import androidx.annotation.StringDef
import com.daldario.cloud.integration.bold.visitorapi.EndedReason
import com.daldario.cloud.integration.bold.visitorapi.Form

/**
 * A set of strings and supplementary data for the post-chat form.
 */
class PostChatData internal constructor(val endedReason: EndedReason, chatForm: Form? = null,
                                        context: Context? = null
) : FormData(chatForm, context) {

    /**
     * The set of keys used to look up related strings in the PostChatData strings map.
     */
    override val keys: Set<String>
        get() = mutableSetOf(
            IntroMessage,
            Done,
            TranscriptEmailed,
            InvalidEmail,
            InvalidInput,
            InvalidPhoneNumber,
            EmailTranscript,
            EmailTranscriptPlaceHolder,
            TranscriptTitle,
            EmailTranscriptQuestion,
            NotLikely,
            ExtremelyLikely,
            RecommendAfriend
                                    )

    /**
     * Fixed name for this form type, whatever the endedReason.
     */
    override val formType: String
        get() = "PostChatForm"

    override val introMessage: String?
        get() = getString(IntroMessage)

    override val submitButton: String?
        get() = getString(Done)

    /**
     * If chatForm is null or has no field named email, the heading step is skipped. A missing
     * branding entry sets an empty heading rather than keeping the old one.
     */
    override fun applyBranding(branding: Map<String, String>) {
        chatForm?.getFormField("email")?.additionalHeading = branding[EmailTranscriptQuestion] ?: ""
        super.applyBranding(branding)
    }

    companion object {
        internal const val TAG_PostChatData = "PostChatData"
        // Headings
        internal const val IntroMessage = "api#postchat#intro"

        // Status texts
        internal const val PostchatSubmitted = "api#postchat#submitted"
        internal const val TranscriptEmailed = "api#postchat#emailed"
        internal const val PostchatSubmittedAndTranscriptEmailed = "api#postchat#submitted_and_emailed"

        // Fields
        internal const val EmailTranscriptQuestion = "api#email#transcript"
        internal const val TranscriptTitle = "api#chat#email"

        internal const val EmailTranscriptPlaceHolder = "api#email_transcript#placeholder"

        internal const val EmailTranscript = "api#chat#email_transcript"

        // Buttons
        internal const val Done = "api#postchat#done"
        internal const val NotLikely = "api#nps_not_likely#placeholder"
        internal const val ExtremelyLikely = "api#nps_likely#placeholder"
        internal const val RecommendAfriend = "api#nps#placeholder"

        /**
         * Marking a String parameter with PostChatString lets lint flag values outside these keys.
         */
        @StringDef(IntroMessage, PostchatSubmitted, TranscriptEmailed, PostchatSubmittedAndTranscriptEmailed, TranscriptTitle,
                   EmailTranscriptPlaceHolder, EmailTranscript, TranscriptEmailed, Done, NotLikely, ExtremelyLikely, RecommendAfriend)
        /**
         * SOURCE retention keeps the annotation out of compiled classes, so it has no runtime
         * effect.
         */
        @Retention(AnnotationRetention.SOURCE)
        internal annotation class PostChatString
    }
}
