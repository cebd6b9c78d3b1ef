package com.daldario.cloud.integration.utils

import android.content.Context

/** Creates the chat engine of a kind, given the engine's interface. */
interface ChatEngineFactory {
    fun <T> create(context: Context, engineClass: Class<T>): T

    class Default : ChatEngineFactory {
        override fun <T> create(context: Context, engineClass: Class<T>): T =
            throw IllegalArgumentException("No engine for ${engineClass.name}")
    }
}
