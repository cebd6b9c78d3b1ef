package com.daldario.cloud.integration.core.history

import com.daldario.cloud.core.utils.SystemUtil
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

data class ChatDataRequest(val reason: RequestReason = RequestReason.UserRequest) {

    enum class RequestStatus {
        /**
         * The Idle state indicates that the request is not yet attempted
         */
        Idle,

        /**
         * The CanLoad state indicates that the request is ready to be triggered
         */
        CanLoad,

        /**
         * The Success state indicates that data was successfully retrieved
         */
        Success,

        /**
         * The Timeout state indicates the request has timed out
         */
        Timeout,

        /**
         * The Error state indicates an error has occurred
         */
        Error,

        /**
         * The CanceledBusy state indicates that the request has been cancelled due to another request happening
         */
        CanceledBusy,

        /**
         * The CanceledInactive state indicates that the request has been cancelled as the caller is inactive now
         */
        CanceledInactive,

        /**
         * This state indicates that the request is considered not relevant anymore
         */
        CanceledRedundant
    }

    enum class RequestReason(val reason: String) {
        InitialRequest("InitialRequest"),
        ReconnectionRequest("ReconnectionRequest"),
        UserRequest("UserRequest")
    }

    /**
     * SOURCE retention keeps this marker out of compiled classes. It only tags which direction
     * string a field holds.
     */
    @Retention(AnnotationRetention.SOURCE)
    private annotation class RequestDirection {
        companion object {
            const val Backward = "requestBackwardData"
            const val Forward = "requestForwardData"
        }
    }

    /**
     * Initialised per instance rather than passed in, so copy() also gets a new id and an Idle
     * status.
     */
    val id = SystemUtil.generateUniqueId()

    /**
     * The current status of this request
     */
    var requestStatus = RequestStatus.Idle

    var response: ChatDataResponse? = null

    @RequestDirection
    private val direction = RequestDirection.Backward

    private var anchor: Any? = null

    /**
     * Optional action to be executed for this request
     */
    internal var postRequestExec: (() -> Unit)? = null

    override fun toString(): String {
        // Shows only id and reason, not status or response.
        return "ChatDataRequest::id:$id-Reason:${reason.reason}"
    }

    /**
     * Only reason counts. Two requests with different ids, statuses or responses are equal when
     * their reasons match, and hash alike.
     */
    override fun equals(other: Any?): Boolean {

        if (this === other) return true

        if (other !is ChatDataRequest) return false

        if (reason != other.reason) return false

        return true
    }

    override fun hashCode(): Int {
        return reason.hashCode()
    }
}
