package com.daldario.cloud.ui.structure

import com.daldario.cloud.core.utils.Event

/**
 * Event named EventName that carries a component type and its state, Activated or Idle.
 */
internal class CmpEvent internal constructor(val cmpType: String, val state: String) : Event(EventName) {
    companion object {

        // constants for EventName values
        const val EventName = "Component"

        // constants for component state values
        const val Activated = "activated"
        const val Idle = "idle"
    }
}
