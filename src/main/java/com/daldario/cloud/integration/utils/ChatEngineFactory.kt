package com.daldario.cloud.integration.utils

import android.content.Context
import com.daldario.cloud.integration.messenger.MessengerChat
import com.daldario.cloud.integration.messenger.MessengerEngine

/** Creates the chat engine of a kind, given the engine's interface. */
interface ChatEngineFactory {
    fun <T> create(context: Context, engineClass: Class<T>): T

    class Default : ChatEngineFactory {
        override fun <T> create(context: Context, engineClass: Class<T>): T = engineClass.cast(
            when (engineClass) {
                MessengerEngine::class.java -> MessengerChat(context)
                else -> throw IllegalArgumentException("No engine for ${engineClass.name}")
            }
        )
    }
}
