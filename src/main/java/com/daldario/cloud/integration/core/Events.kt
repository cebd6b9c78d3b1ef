/*
 * Event types of a chat session. Each is an Event built from a type name such as "state", "error"
 * or "message", a statement scope and a data payload. Several subclasses keep a typed copy of part
 * of that payload. AccountEvent and SubmissionResultsEvent share the type "data", so a listener
 * must tell them apart by class.
 */
package com.daldario.cloud.integration.core

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.Event
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.Notification
import com.daldario.cloud.integration.utils.Chatter

/**
 * JvmOverloads lets Java callers pass only the state; scope then defaults to UnknownScope and data
 * to null.
 */
open class StateEvent @JvmOverloads constructor(
    val state: String,
    scope: StatementScope = StatementScope.UnknownScope,
    data: Any? = null
) : Event("state", scope, data)

/**
 * The position given at construction is also passed up as the event's data, so setting position
 * later does not change data.
 */
class InQueueEvent(
    var position: Int,
    val unavailableFormEnabled: Boolean,
    scope: StatementScope = StatementScope.UnknownScope
) : StateEvent("In_Queue", scope, position) {
    var positionBranded: String? = null
    var cancelWaitBranded: String? = null
}

class ErrorEvent(val code: String, var message: String?, data: Any? = null) : Event("error", data = data) {
    /**
     * The message takes the error's description, or its reason when the description is null; the
     * NRError itself becomes data.
     */
    constructor(error: NRError) : this(error.errorCode, error.description ?: error.reason, error)
}

class MessageEvent(val message: ChatStatement, postEvent: (() -> Unit)? = null) :
    Event("message", message.scope, message, postEvent)

/** A statement's delivery status: 2 sent, -3 failed. */
class StatusEvent(val sId: String, val status: Int, val statement: ChatStatement) :
    Event("statement_status", statement.scope, statement)

class OperatorEvent(val action: String, scope: StatementScope, data: Any?) : Event("operator", scope, data) {
    /**
     * Null whenever data is not a Chatter.
     */
    val operator: Chatter?
        get() = data as? Chatter
}

class AccountEvent(account: AccountInfo) : Event("data", data = account)

class NotificationEvent(val notification: Notification) : Event("notification", data = notification)

/**
 * The type name "data" is the same as AccountEvent's; submissionType tells which form's results
 * these are.
 */
class SubmissionResultsEvent(val submissionType: String, data: FormResults) : Event("data", data = data) {
    /**
     * A null form type gives "formSubmission".
     */
    object SubmissionType {
        /** The submission name of a form type: "postchatSubmission", "unavailabilitySubmission", "emailSubmission"… */
        @JvmStatic
        fun fromFormType(formType: String?): String = "${formType ?: "form"}Submission"
    }
}

/**
 * The reason is passed as the event's data too.
 */
class UnavailableEvent(
    val isFollowedByForm: Boolean,
    val reason: String,
    scope: StatementScope,
    val message: String?
) : Event("unavailable", scope, reason)

/** A request from the SDK to its host, named [name]: the host does [task] and answers [callback]. */
open class ActionRequestEvent<T, R>(name: String, val task: T, val callback: ((R) -> Unit)? = null) :
    Event(name, data = task)

/** A user's action on an incoming element, such as a quick option chosen. */
class IncomingElementEvent(val hostStatement: ChatStatement?, action: String, val hostElement: Any?) :
    UserEvent(action, hostStatement?.scope ?: StatementScope.UnknownScope, hostElement)
