/*
 * Holds the feedback feature's switches, timeout and text plus a nested FeedbackConfiguration,
 * with Gson names for three fields. applyOther merges another instance, non-null values
 * overriding, and the derived flags tell timed feedback from per-answer feedback. writeToParcel
 * and Creator must handle fields in the same order.
 */
package com.daldario.cloud.integration.core.configuration

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.daldario.cloud.integration.bot.FeedbackConfiguration
import com.google.gson.annotations.SerializedName

class FeedbackFtr internal constructor(
    @SerializedName("feedbackEnabled") var enabled: Boolean? = null,
    @SerializedName("feedbackPerAnswer") var instantFeedback: Boolean? = null,
    @SerializedName("feedbackTimeout") var timeout: Int? = null,
    var feedbackText: String? = null,
    var feedbackConfig: FeedbackConfiguration = FeedbackConfiguration()
) : Parcelable, Applyable {
    companion object {
        const val DefaultFeedbackTimeout = 30
        @JvmField
        val CREATOR: Parcelable.Creator<FeedbackFtr> = Creator()
    }

    /**
     * Null when enabled is null; true only when enabled and instantFeedback is exactly false, so a
     * null instantFeedback gives false.
     */
    val isTimedFeedbackEnabled: Boolean?
        get() = enabled?.and(instantFeedback==false)

    /**
     * Same shape as the timed check, but true only when instantFeedback is exactly true.
     */
    val  isInstantFeedbackEnabled:Boolean?
        get() = enabled?.and(instantFeedback==true)

    /**
     * Inside apply the bare names refer to other's fields, so each non-null value of other
     * replaces this one's; nulls leave this unchanged.
     */
    override fun applyOther(other: Any?) {
        (other as? FeedbackFtr)?.apply {
            (enabled)?.let { this@FeedbackFtr.enabled = it }
            (instantFeedback)?.let { this@FeedbackFtr.instantFeedback = it }
            (timeout)?.let { this@FeedbackFtr.timeout = it }
            (feedbackText)?.let { this@FeedbackFtr.feedbackText = it }
            // The nested configuration always merges, even when other's fields are all null.
            this@FeedbackFtr.feedbackConfig.applyOther(feedbackConfig)
        }
    }

    /**
     * Builds a banner of name = value pairs from the class's declared fields, logs it under
     * "feedback", then logs the nested configuration.
     */
    @Throws(IllegalAccessException::class)
    fun logFeatureConfigurations() {
        val text = StringBuilder()
        text.appendLine()
        text.appendLine("############################################")
        text.appendLine()
        text.appendLine(">>> Feedback feature configurations: <<<").appendLine()
        val fields = FeedbackFtr::class.java.declaredFields
        text.appendLine(fields.map { "${it.name} = ${it.get(this)}" }.joinToString("\n"))
        text.appendLine()
        text.appendLine("############################################")
        Log.i("feedback", text.toString())
        feedbackConfig.logFeedbackConfigurations()
    }

    override fun describeContents(): Int = 0

    /**
     * Each nullable field is written as a presence int, then its value only when present; a
     * Boolean becomes 1 or 0.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.apply {
            enabled?.let {
                writeInt(1)
                writeInt(if (it) 1 else 0)
            } ?: writeInt(0)

            instantFeedback?.let {
                writeInt(1)
                writeInt(if (it) 1 else 0)
            } ?: writeInt(0)

            timeout?.let {
                writeInt(1)
                writeInt(it)
            } ?: writeInt(0)

            writeString(feedbackText)
            writeParcelable(feedbackConfig, flags)
        }
    }

    class Creator : Parcelable.Creator<FeedbackFtr> {
        /**
         * Arguments are evaluated in order, so reads follow the write order; a present flag
         * consumes two ints, e.g. 1,0 gives false and 0 alone gives null. The !! throws if no
         * FeedbackConfiguration was written.
         */
        override fun createFromParcel(parcel: Parcel): FeedbackFtr = FeedbackFtr(
            enabled = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
            instantFeedback = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
            timeout = if (parcel.readInt() == 0) null else parcel.readInt(),
            feedbackText = parcel.readString(),
            feedbackConfig = parcel.readParcelable<FeedbackConfiguration>(FeedbackFtr::class.java.classLoader)!!,
        )

        override fun newArray(size: Int): Array<FeedbackFtr?> = arrayOfNulls(size)
    }
}
