package com.daldario.cloud.ui.bot

/**
 * A step of the feedback dialogue ([InstantFeedbackController.Data]) and what goes with it.
 */
class FeedbackEvent(val type: String, val data: Any?)
