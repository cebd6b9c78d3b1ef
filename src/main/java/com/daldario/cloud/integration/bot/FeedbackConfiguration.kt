package com.daldario.cloud.integration.bot

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.daldario.cloud.core.utils.stringFields
import com.daldario.cloud.integration.core.configuration.Applyable
import com.google.gson.Gson

/**
 * Texts and options of the instant feedback: the label and buttons, the question and options after
 * a negative vote, and the replies. [type] picks the feedback view.
 */
class FeedbackConfiguration : Parcelable, Applyable {
    var type: Int = 1
    var customiseText: String? = null
    var positiveButtonText: String? = null
    var negativeButtonText: String? = null
    var negativeFeedbackQuestion: String = ""
    var negativeOptions: List<NegativeOptionAction> = emptyList()
    var instantFeedbackNegativeFeedbackReplyText: String = ""
    var instantFeedbackGeneralReplyText: String = ""

    /**
     * A reason to offer after a negative vote. With an [actionPrompt], choosing it asks that
     * question and offers [actionOption], which lets the visitor type a comment.
     */
    class NegativeOptionAction(
        val text: String,
        val reason: String? = null,
        val actionPrompt: String? = null,
        val actionOption: String? = null
    )

    /** Takes each value that the other one sets: non-null, or for texts and lists, non-empty. */
    override fun applyOther(other: Any?) {
        (other as? FeedbackConfiguration)?.let {
            type = it.type
            it.customiseText?.let { text -> customiseText = text }
            it.positiveButtonText?.let { text -> positiveButtonText = text }
            it.negativeButtonText?.let { text -> negativeButtonText = text }
            it.negativeFeedbackQuestion.ifEmpty { null }?.let { text -> negativeFeedbackQuestion = text }
            it.negativeOptions.ifEmpty { null }?.let { options -> negativeOptions = options }
            it.instantFeedbackNegativeFeedbackReplyText.ifEmpty { null }?.let { text -> instantFeedbackNegativeFeedbackReplyText = text }
            it.instantFeedbackGeneralReplyText.ifEmpty { null }?.let { text -> instantFeedbackGeneralReplyText = text }
        }
    }

    fun logFeedbackConfigurations() {
        Log.i("feedback", stringFields())
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(Gson().toJson(this))
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FeedbackConfiguration> = object : Parcelable.Creator<FeedbackConfiguration> {
            override fun createFromParcel(source: Parcel): FeedbackConfiguration =
                Gson().fromJson(source.readString(), FeedbackConfiguration::class.java)

            override fun newArray(size: Int): Array<FeedbackConfiguration?> = arrayOfNulls(size)
        }
    }
}
