/*
 * Callback contract through which a chat session reports its lifecycle, accepted and changed
 * operators, messages, typing, queue position, form results and errors to an implementer. Four
 * callbacks (chatSessionUnavailable, operatorChanged, operatorTyping, visitorInfoUpdated) have
 * empty default bodies, so implementers may leave them out; every other callback must be
 * implemented.
 */
package com.daldario.cloud.integration.bold.core

import com.daldario.cloud.integration.bold.visitorapi.Chat
import com.daldario.cloud.integration.bold.visitorapi.EndedReason
import com.daldario.cloud.integration.bold.visitorapi.PostChat
import com.daldario.cloud.integration.bold.visitorapi.PreChat
import com.daldario.cloud.integration.bold.visitorapi.UnavailableForm
import com.daldario.cloud.integration.core.FormResults
import com.daldario.cloud.integration.core.UnavailableReason
import com.daldario.cloud.integration.utils.Chatter
import java.util.Date

interface BoldChatSessionListener : ChatSettingsUpdated {

    fun chatAccepted(timestamp: Long, operator: Chatter)

    fun chatSessionClosed()

    /**
     * Every parameter has a default, so a call with no arguments reports EndedReason.Unknown with
     * no post-chat form and no chat.
     */
    fun chatSessionEnded(
        endedReason: EndedReason = EndedReason.Unknown,
        postChat: PostChat? = null,
        chat: Chat? = null
    )

    fun chatSessionStarted()

    fun chatSessionUnavailable(
        unavailableReason: UnavailableReason?,
        unavailableForm: UnavailableForm?,
        chat: Chat? = null
    ) {
    }

    /**
     * preChat defaults to null but chat has no default, so callers must always pass chat, even if
     * only as null.
     */
    fun chatSessionCreated(preChat: PreChat? = null, chat: Chat?)

    fun chatSessionError(code: Int, message: String? = null, data: Any? = null)

    fun formSubmissionResult(submissionData: FormResults)

    fun messageArrived(messageId: Long, message: String, sender: String, sent: Date)

    fun messageReceived(messageId: Long, message: String, sender: String, sent: Date)

    fun operatorChanged(operator: Chatter) {}

    fun operatorTyping(isTyping: Boolean) {}

    fun queuePositionUpdate(position: Int, unavailableFormEnabled: Boolean)

    fun visitorInfoUpdated(chatId: Long, visitorId: Long? = null) {
    }
}
