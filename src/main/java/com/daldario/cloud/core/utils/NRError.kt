package com.daldario.cloud.core.utils

/**
 * An error of the SDK: a code, an optional reason and description, and any data that goes with it
 * (for example the request that failed, or an UnavailableReason).
 */
open class NRError @JvmOverloads constructor(
    var errorCode: String,
    var reason: String? = null,
    var description: String? = null,
    data: Any? = null
) {
    var data: Any? = data

    /** The server no longer knows the conversation this request belongs to. */
    fun isConversationError(): Boolean =
        listOf(errorCode, reason, description).any { it?.contains(ConversationNotFound, ignoreCase = true) == true }

    /** The request never reached the server. */
    fun isServerConnectionNotAvailable(): Boolean = errorCode == ConnectionError

    override fun toString(): String = "NRError(errorCode=$errorCode, reason=$reason, description=$description, data=$data)"

    companion object {
        const val ConversationNotFound = "Conversation_not_found"
        const val ConnectionError = "connection_error"

        @JvmStatic
        fun emptyError(): NRError = NRError("empty_response_error", "Empty response")
    }
}

/** Carries an [NRError] where an exception is needed (Result.failure, resumeWithException). */
class ErrorException(val error: NRError) : Exception(error.toString())
