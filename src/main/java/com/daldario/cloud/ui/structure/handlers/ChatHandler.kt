package com.daldario.cloud.ui.structure.handlers

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.utils.EventListener
import com.daldario.cloud.integration.core.ChatEngine
import com.daldario.cloud.integration.core.history.ChatDataProducer
import com.daldario.cloud.ui.adapter.ChatRepository
import com.daldario.cloud.ui.structure.configuration.ConfigurationRepository
import com.daldario.cloud.ui.structure.providers.CustomStringProvider

///
/// Back communication layer to the chat engine. Handles what to do with the
/// received request or data. The user shall implement his own ChatHandler in order
/// to convert the data to request and the chat response to data.
interface ChatHandler : EventListener, CustomStringProvider, ConfinedChatHandler {

    fun onPause()

    fun onResume()

    /**
     * The default ignores the listener; BaseChatHandler keeps it instead.
     */
    fun setListener(listener: EventListener?) {}

    val chatRepository: ChatRepository

    val engine: ChatEngine<*,*>

    /**
     * The default returns the input unchanged.
     */
    fun provide(input: String) : String = input

    /**
     * The default always returns the id and never the fallback, even when a fallback is given.
     */
    override fun provide(id: String, fallback: String?): String = id

    val configurationRepository: ConfigurationRepository<*>

    fun postAccepted(message: ChatStatement) {}

    fun getChatDataProducer() : ChatDataProducer = ChatDataProducer.Default()
}
