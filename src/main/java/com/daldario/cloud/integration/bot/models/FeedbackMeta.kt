/*
 * Feedback settings; pendingFeedback's JVM field is transient, so Gson skips it by default.
 */
package com.daldario.cloud.integration.bot.models

class FeedbackMeta(var isEnabled: Boolean, var feedbackType: String?) {

    @Transient
    var pendingFeedback = false
}
