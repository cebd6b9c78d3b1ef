package com.daldario.cloud.integration.bold

import com.daldario.cloud.integration.core.FormResults
import com.daldario.cloud.integration.core.LiveChatListener

/**
 * Every method has an empty default body, so an implementation overrides only the BoldChat events
 * it cares about.
 */
interface BoldChatListener : LiveChatListener {
    /**
     * Notifies the listener of the results of a form submission.
     * @param submissionData The submitted form results.
     */
    fun formSubmissionResult(submissionData: FormResults) {}

    /**
     * Notifies the listener when the operator starts or stops typing.
     * @param isTyping A boolean indicating whether the operator has started or stopped typing.
     */
    fun operatorTyping(isTyping: Boolean) {}

    /**
     * Notifies the listener of the current position in the queue.
     * @param position The current position in the queue.
     * @param unavailableFormEnabled Whether the unavailable form is enabled.
     */
    fun queuePositionUpdate(position: Int, unavailableFormEnabled: Boolean) {}

    /**
     * Notifies the listener that visitor information has been updated locally.
     */
    fun visitorInfoUpdated() {}
}
