/*
 * Lists what a feedback view accepts: options, label, chosen feedback, listener and style. Each
 * method here has an empty default, so an implementation overrides only what it uses.
 */
package com.daldario.cloud.ui.structure.feedback

import com.daldario.cloud.ui.structure.configuration.StyleConfig
import com.daldario.cloud.ui.views.adapters.ViewContainer

interface FeedbackUIAdapter : ViewContainer {

    fun setOptions(feedbackOption: List<Pair<String, FeedbackOption>>) {

    }

    fun setLabel(label: String){

    }

    fun setFeedback(feedback: String) {}
    fun setListener(listener: FeedbackListener) {}

    fun setStyleConfig(styleConfig: StyleConfig) {}



}
