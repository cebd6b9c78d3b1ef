/*
 * Maps an engine interface to a new engine. Default compares the requested Class with each known
 * interface and builds the matching implementation.
 */
package com.daldario.cloud.integration.utils

import android.content.Context
import com.daldario.cloud.integration.async.AsyncEngine
import com.daldario.cloud.integration.async.AsyncSession
import com.daldario.cloud.integration.async.stompclient.okhttpstompclient.implementation.StompClient
import com.daldario.cloud.integration.bold.BoldChat
import com.daldario.cloud.integration.bold.BoldEngine
import com.daldario.cloud.integration.bot.BotChat
import com.daldario.cloud.integration.bot.BotEngine
import com.daldario.cloud.integration.messenger.MessengerChat
import com.daldario.cloud.integration.messenger.MessengerEngine

/** Creates the chat engine of a kind, given the engine's interface. */
interface ChatEngineFactory {
    fun <T> create(context: Context, engineClass: Class<T>): T

    class Default : ChatEngineFactory {
        @Suppress("UNCHECKED_CAST")
        override fun <T> create(context: Context, engineClass: Class<T>): T = when (engineClass) {
            // Only the Bold and messenger engines take the context.
            BoldEngine::class.java -> BoldChat(context)
            BotEngine::class.java -> BotChat()
            MessengerEngine::class.java -> MessengerChat(context)
            // Each call builds a new StompClient for the session.
            AsyncEngine::class.java -> AsyncSession(StompClient())
            else -> throw IllegalArgumentException("No engine for ${engineClass.name}")
        } as T
    }
}
