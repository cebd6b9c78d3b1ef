/*
 * Holds the bot chat configuration that Gson fills from server JSON, and adds bot fields to the
 * base ChatSettings. The configuration load in BotChat passes these settings to the listener and
 * reads the event tracking sampling level from them. isEnabled answers feature checks from bot
 * fields and passes other names to the base class. applyOther merges the feedback settings on top
 * of the base merge, and getFAQs turns the first non-empty FAQ group into a StatementResponse.
 */
package com.daldario.cloud.integration.bot

import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.integration.bot.models.FaqDataResponse
import com.daldario.cloud.integration.bot.models.StatementResponse
import com.daldario.cloud.integration.core.annotations.ChatFeatures
import com.daldario.cloud.integration.core.configuration.ChatSettings
import com.daldario.cloud.integration.core.configuration.FeedbackFtr
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

open class BotChatSettings : ChatSettings() {
    companion object {
        /**
         * Inclusive range of 320 to 640.
         */
        @Deprecated("use UiConfigurations.ReadmoreThresholdRange instead")
        val ReadmoreThresholdRange = IntRange(320, 640)
    }
    /**
     * Gson fills this from either mobileWidgetEnabled or chatEnabled.
     */
    @SerializedName(alternate = ["chatEnabled"], value = "mobileWidgetEnabled")
    override var enabled: Boolean? = null

    @Expose
    @SerializedName("faqData")
    @set:JvmName("faqData")
    internal var faqData: Any? = null

    @set:JvmName("faqGroups")
    internal var faqGroups: Array<FaqDataResponse>? = null

    internal var askAgent: Boolean? = null

    internal var requireAPIKey: Boolean? = null

    @SerializedName("onloadQuestionId")
    @get:JvmName("welcomeArticleId")
    var welcomeArticleId: String? = null
        // "-1" reads as null, meaning no welcome article (Gson sets the field without a setter).
        get() = field.takeIf { it != "-1" }

    /**
     * BotChat passes this to the event tracker once configuration has loaded.
     */
    @SerializedName("eventTrackingSamplingLevel")
    @get:JvmName("eventTrackingSamplingLevel")
    var eventTrackingSamplingLevel: Float? = null

    @SerializedName("initialText")
    var initialText: String? = null

    @SerializedName("autocomplete_maxQueryLength")
    var autocompleteMaxResults: Int? = null

    @SerializedName("autocompleteEnabled")
    var autocompleteEnabled: Boolean? = null

    /**
     * Starts as a default FeedbackFtr, so isEnabled and applyOther can use it without a null check
     * when nothing else is assigned.
     */
    var feedback = FeedbackFtr()

    var customTextsConfig = CustomTextsConfig()

    /**
     * Known names use this settings' value and fall back to default when it is unset. Other
     * names go to super, with data passed only if it is a StatementScope, otherwise null.
     */
    override fun isEnabled(name: String, default: Boolean?, data: Any?): Boolean? {
        return when (name) {
            // Example: askAgent unset and default true gives true; askAgent false gives false
            // whatever the default.
            ChatFeatures.LiveAgent -> askAgent ?: default
            // feedbacks
            ChatFeatures.InstantFeedback -> feedback.isInstantFeedbackEnabled ?: default
            ChatFeatures.TimedFeedback -> feedback.isTimedFeedbackEnabled ?: default
            ChatFeatures.Autocomplete -> autocompleteEnabled ?: default
            else -> {
                super.isEnabled(name, default, data as? StatementScope)
            }
        }
    }

    /**
     * Only feedback is merged here; when other is not a BotChatSettings, only the base class merge
     * runs.
     */
    override fun applyOther(other: Any?) {
        super.applyOther(other)
        (other as? BotChatSettings)?.also {
            feedback.applyOther(it.feedback)
        }
    }

    // Disabling feedback
    fun disableFeedback() = this.apply { this.feedback.enabled = false }

    /**
     * Gives null when faqGroups is null or empty, or when every group is empty.
     */
    fun getFAQs(): StatementResponse? = faqGroups?.takeIf { it.isNotEmpty() }     // selecting first not empty FAQ group
        ?.firstOrNull { !it.isEmpty }?.toStatementResponse()                        // try convert to StatementResponse

    /**
     * The getter is exposed to Java as kbLanguageCode.
     */
    @get:JvmName("kbLanguageCode")
    var kbLanguageCode: String? = null
}
