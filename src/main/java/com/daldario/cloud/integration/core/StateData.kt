package com.daldario.cloud.integration.core

/** A chat state's name and its data; a change of name is reported to [stateChanged]. */
open class StateData(state: String, val data: Any? = null) {
    var stateChanged: ((String, String) -> Unit)? = null

    var state: String = state
        set(value) {
            val old = field
            field = value
            stateChanged?.invoke(old, value)
        }

    override fun equals(other: Any?): Boolean = other is StateData && state == other.state && data == other.data

    override fun hashCode(): Int = 31 * state.hashCode() + (data?.hashCode() ?: 0)

    override fun toString(): String = state
}

enum class UnavailableReason {
    Unknown,
    Error,
    NoConnection,
    ServiceUnavailable,
    ServiceDisabled
}
