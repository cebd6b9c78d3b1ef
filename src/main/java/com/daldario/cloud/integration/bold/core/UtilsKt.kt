/*
 * Iterates a WeakHashMap's keys while holding the map's own lock.
 */
@file:JvmName("UtilsKt")

package com.daldario.cloud.integration.bold.core

import java.util.WeakHashMap

internal inline fun <K> WeakHashMap<K, *>.forEachKey(action: (K) -> Unit) {
    synchronized(this) {
        keys.forEach { action(it) }
    }
}
