package com.daldario.cloud.integration.core.history

/**
 * The [ChatDataProducer] interface is used to define a contract for producing chat data responses.
 */
interface ChatDataProducer {

    /**
     * Function to be called to produce a chat data response for a given [chatDataRequest].
     *
     * @param chatDataRequest The [ChatDataRequest] object representing the chat data request.
     * @return The [Boolean] result of the chat data production process.
     */
    fun produceChatData(chatDataRequest: ChatDataRequest): Boolean

    /**
     *  This is called when a response is available.
     */
    var onChatDataResponse: ((chatDataRequest: ChatDataRequest) -> Unit)?

    /**
     * The [Default] class is a concrete implementation of the [ChatDataProducer] interface that provides default behavior.
     */
    class Default : ChatDataProducer {
        // Always reports false, and this class never calls onChatDataResponse.
        override fun produceChatData(chatDataRequest: ChatDataRequest): Boolean {
            return false
        }

        // Stored only. Nothing in Default invokes this callback.
        override var onChatDataResponse: ((chatDataRequest: ChatDataRequest) -> Unit)? = null
    }
}
