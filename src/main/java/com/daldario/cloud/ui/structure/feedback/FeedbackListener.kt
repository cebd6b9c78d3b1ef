package com.daldario.cloud.ui.structure.feedback

/** Hears the feedback option the user picks. */
interface FeedbackListener {
    fun onFeedback(feedback: FeedbackOption?)
}
