/*
 * Holds the current StateData of a chat and reports state transitions to an optional logger and
 * the onStateChanged callback. It hands its stateChanged lambda to every StateData it holds, both
 * at construction and whenever the whole StateData is replaced. Replacing the StateData goes
 * through an observable delegate that also passes along the new data. Advancing uses the supplied
 * incNextState function, which by default returns the same name.
 */
package com.daldario.cloud.integration.core

import kotlin.properties.Delegates

class ChatState(state: StateData = StateData("Idle"),
                incNextState: (String) -> String = { it },
                logger: ((String) -> Unit)? = null,
                onStateChanged: (prevState: String, state: String, data: Any?) -> Unit = { _, _, _ -> }) {

    // This path reports with null data, unlike replacing the whole StateData.
    var stateChanged: ((String, String) -> Unit)? = { prevState, newState ->
        logger?.invoke("$prevState -> $newState")
        onStateChanged(prevState, newState, null)
    }

    init {
        // The initial state never passes through the observable delegate, so its callback is
        // attached here.
        state.stateChanged = stateChanged
    }

    // Replacing the whole StateData also reports the old and new names, with the new data.
    var chatState: StateData by Delegates.observable(state) { _, old, new ->
        new.stateChanged = stateChanged
        logger?.invoke("${old.state} -> ${new.state}")
        onStateChanged(old.state, new.state, new.data)
    }

    protected var incToNextState: (String) -> String = incNextState

    // Only computes the next name and leaves the current state unchanged.
    fun incNextState(): String {
        return incToNextState(chatState.state)
    }

    override fun equals(other: Any?): Boolean {
        // Comparing with a plain name matches on the name alone, so ChatState() equals "Idle".
        if (other is String) return chatState.state == other
        if (other is ChatState) return chatState == other.chatState
        return false
    }

    fun set(state: String) {
        chatState.state = state
    }

    fun set(state: StateData) {
        chatState = state
    }

    // Changes the name in place and returns the same instance, so prefix and postfix increments
    // both advance this object.
    operator fun inc(): ChatState {
        chatState.state = incToNextState(chatState.state)
        return this
    }

    fun contains(state: String): Boolean = chatState.state == state

    override fun hashCode(): Int = chatState.hashCode()

    override fun toString(): String = chatState.state.toString()
}
