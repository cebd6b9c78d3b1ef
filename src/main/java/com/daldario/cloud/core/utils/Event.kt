package com.daldario.cloud.core.utils

import com.daldario.cloud.core.model.StatementScope

/**
 * Something that happened in a chat, handed to [EventListener.handleEvent] under its [type];
 * [postEvent] runs once it has been handled.
 */
open class Event @JvmOverloads constructor(
    val type: String,
    var scope: StatementScope = StatementScope.UnknownScope,
    val data: Any? = null,
    val postEvent: (() -> Unit)? = null
)

interface EventListener {
    fun handleEvent(name: String, event: Event) {}
}

/** A notice broadcast to the chat's components. */
open class Notification @JvmOverloads constructor(val notification: String, val data: Any? = null)

/** A receiver of notices: it gets those named in [notifications]. */
interface Notifiable {
    fun notifications(): ArrayList<String>
    fun onNotify(notification: Notification, dispatcher: DispatchContinuation)
}

/** Broadcasts notices to the registered [Notifiable]s. */
interface DispatchContinuation {
    fun notify(notification: Notification)
    fun unregister(notifiable: Notifiable?)
}
