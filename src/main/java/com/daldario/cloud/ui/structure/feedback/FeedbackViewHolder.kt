/*
 * Binds a chat-list feedback element to a feedback view and forwards the user's choice. bind
 * builds the two options from the element's values and the configured texts and sets the label. It
 * then does one of three things: shows a choice already recorded on the element, clears a row
 * lying before the last unremovable position, or attaches a listener. A pick records the choice on
 * the element, locks the view and sends a user action event.
 */
package com.daldario.cloud.ui.structure.feedback

import android.util.Log
import androidx.core.content.ContextCompat
import com.daldario.cloud.core.utils.EventListener
import com.daldario.cloud.core.utils.defaultsTo
import com.daldario.cloud.integration.core.UserEvent
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.bot.InstantFeedbackController
import com.daldario.cloud.ui.structure.elements.ChatElement
import com.daldario.cloud.ui.structure.elements.FeedbackElement
import com.daldario.cloud.ui.viewholder.base.ChatElementViewHolder
import com.daldario.cloud.ui.viewholder.controllers.UIElementController

class FeedbackViewHolder(
    var feedbackUIAdapter: FeedbackUIAdapter?,
    controller: UIElementController,
) : ChatElementViewHolder(feedbackUIAdapter?.view, controller) {
    /**
     * Built on the first bind and reused by later binds until clear() sets it to null; it keeps
     * the element it was built with.
     */
    var feedbackListener: FeedbackListener? = null

    override fun bind(element: ChatElement, position: Int, lastUnremovablePosition: Int) {
        (element as? FeedbackElement)?.let { feedbackElement ->
            feedbackUIAdapter?.let { feedbackView ->
                feedbackView.setOptions(getFeedbackOptions(feedbackElement))
                feedbackView.setLabel(
                    controller.feedbackConfiguration.customiseText.defaultsTo(
                        itemView.context,
                        R.string.instant_feedback_label
                    )
                )
                // A recorded choice wins: the view is locked on it and no listener is attached, so
                // an answered element stays answered after rebinding.
                if (feedbackElement.selectedType != null) {
                    Log.d(
                        "feedback",
                        "bind: feedback was already posted on this element ${feedbackElement.statementResponse.articleId} of type ${feedbackElement.selectedType}"
                    )
                    feedbackView.setFeedback(feedbackElement.selectedType!!)
                } else {
                    // Example: with lastUnremovablePosition 5, position 3 is cleared and gets no
                    // listener, while position 5 gets one. A value of 0 lets every unanswered row
                    // get a listener.
                    if (lastUnremovablePosition > 0 && position < lastUnremovablePosition) {
                        clear()
                    } else {
                        if (feedbackListener == null) {
                            feedbackListener =
                                FeedbackListenerHolder(feedbackElement, feedbackView, controller)
                        }
                        feedbackView.setListener(feedbackListener!!)
                    }
                }
            }
        }
    }

    /**
     * The element's values serve as both pair key and option value. Icons are looked up only when
     * a context is present.
     */
    private fun getFeedbackOptions(feedbackElement: FeedbackElement): List<Pair<String, FeedbackOption>> {
        val config = controller.feedbackConfiguration
        return listOf(
            feedbackElement.positiveValue to FeedbackOption(
                feedbackElement.positiveValue,
                config.positiveButtonText.defaultsTo(itemView.context, R.string.instant_feedback_yes),
                itemView.context?.let { context ->
                    ContextCompat.getDrawable(context, R.drawable.fb_pos_icon_selector)
                }
            ),
            feedbackElement.negativeValue to FeedbackOption(
                feedbackElement.negativeValue,
                config.negativeButtonText.defaultsTo(itemView.context, R.string.instant_feedback_no),
                itemView.context?.let { context ->
                    ContextCompat.getDrawable(context, R.drawable.fb_neg_icon_selector)
                }
            )
        )
    }

    /**
     * The listener is forgotten so the next bind builds a fresh one for its element.
     */
    override fun clear() {
        feedbackUIAdapter?.clear()
        feedbackListener = null
    }

    open class FeedbackListenerHolder(
        protected var feedbackElement: FeedbackElement,
        protected val feedbackUIAdapter: FeedbackUIAdapter?,
        protected val controller: EventListener?
    ) : FeedbackListener {
        override fun onFeedback(feedback: FeedbackOption?) {
            if (feedback == null) {
                Log.e("feedback", "onFeedback: feedbackOption is null")
            } else {
                // Recorded first, so a later bind of this element takes the selectedType branch
                // instead of attaching a listener again.
                feedbackElement.selectedType = feedback.value
                Log.d(
                    "feedback",
                    "onFeedback: passing feedback of type ${feedback.value} for ${feedbackElement.statementResponse.articleId}}"
                )
                feedbackUIAdapter?.setFeedback(feedback.value)
                // The event payload is built from the chosen option and the element's statement,
                // and it is sent with the element's scope.
                controller?.handleEvent(
                    "user_action", UserEvent(
                        "feedback",
                        InstantFeedbackController.feedbackSelectionEventOption(
                            feedback = feedback,
                            statement = feedbackElement.statementResponse
                        ),
                        feedbackElement.scope
                    )
                )
            }
        }
    }
}
