package com.daldario.cloud.ui.structure.handlers

/**
 * The values a handler keeps about its chat's state (the last state, the chat bar, the input
 * hint…), by key.
 */
class StateStorage {
    private val values = mutableMapOf<String, Any?>()

    fun add(key: String, value: Any?) {
        values[key] = value
    }

    /** The value of the key, or defaultValue when there is none of that type. */
    fun <T> get(key: String, defaultValue: T): T {
        @Suppress("UNCHECKED_CAST")
        return (values[key] as? T) ?: defaultValue
    }

    fun <T> get(key: String): T? {
        @Suppress("UNCHECKED_CAST")
        return values[key] as? T
    }

    /** Whether the key's value is one of those given. */
    fun matchesAny(key: String, vararg options: Any?): Boolean = values[key].let { it != null && it in options }

    fun remove(key: String) {
        values.remove(key)
    }

    fun clear() {
        values.clear()
    }
}
