package com.daldario.cloud.integration.utils

import android.content.Context
import com.daldario.cloud.integration.bot.BotChat
import com.daldario.cloud.integration.bot.BotEngine

/** Creates the chat engine of a kind, given the engine's interface. */
interface ChatEngineFactory {
    fun <T> create(context: Context, engineClass: Class<T>): T

    class Default : ChatEngineFactory {
        @Suppress("UNCHECKED_CAST")
        override fun <T> create(context: Context, engineClass: Class<T>): T = when (engineClass) {
            BotEngine::class.java -> BotChat() as T
            else -> throw IllegalArgumentException("No engine for ${engineClass.name}")
        }
    }
}
