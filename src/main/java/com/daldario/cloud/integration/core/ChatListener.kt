package com.daldario.cloud.integration.core

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.ErrorListener
import com.daldario.cloud.integration.core.configuration.ChatSettings

/**
 * Every callback has an empty default, so implementers override only what they need. Errors arrive
 * through ErrorListener.
 */
interface ChatListener : ErrorListener {
    /**
     * Triggered when new message arrived from chat
     * @param chatStatement is new message
     */
    fun messageArrived(chatStatement: ChatStatement) {}

    /**
     * Triggered when new message arrived from chat
     * @param chatStatements is a new messages
     */
    fun messageArrived(chatStatements: List<ChatStatement>) {}

    /**
     * Used for receiving chat events.
     * Some event types will provide [ChatStatement] instance.
     * @param id holds event type.
     * @param message is event message.
     */
    fun messageChanged(id: String, message: ChatStatement? = null) {}

    /**
     *  Returns the status of sent messages
     */
    fun messageStatusChanged(message: ChatStatement, status: Int) {}


    /**
     * Kept for engines that still report history; it does nothing unless overridden.
     */
    @Deprecated("Will be removed once engine code will be updated")
    fun onHistoryMessages(chatStatements: List<ChatStatement>, hasMore: Boolean) {}


    /**
     * Called when chat state changed and callback will propagate outside.
     *
     * @param prevState holds old value of chat state.
     * @param state value is current chat state.
     * @param data can hold state specific data.
     *
     */
    fun stateChanged(prevState: String, state: String, data: Any? = null) {}

    /**
     *  This callback get triggered when configuration loaded.
     */
    fun onConfiguration(settings: ChatSettings) {}
}
