package com.daldario.cloud.core.utils

import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

object SystemUtil {
    private val lastMillis = AtomicLong()

    @JvmStatic
    fun generateTimestamp(): Long = System.currentTimeMillis()

    /** The current time in milliseconds, strictly increasing across calls, so it can serve as an id. */
    @JvmStatic
    fun syncedCurrentTimeMillis(): Long =
        lastMillis.updateAndGet { last -> maxOf(last + 1, System.currentTimeMillis()) }

    @JvmStatic
    fun generateUniqueId(): String = UUID.randomUUID().toString()
}
