package com.daldario.cloud.ui.components

/**
 * The states of the input bar's send and speech controls.
 */
enum class InputCmpState {
    None, Idle, Speech, Send, Readout;

    companion object {
        /** The state to fall back to when a running speech or readout is interrupted. */
        @JvmStatic
        fun getPassiveState(state: InputCmpState): InputCmpState = when (state) {
            Speech, Readout -> Idle
            else -> state
        }
    }
}
