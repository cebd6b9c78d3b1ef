package com.daldario.cloud.integration.bot.models

import com.daldario.cloud.core.utils.toJson

class CreateConversationResponse(val id: String?)

/** The server's answer to a feedback: accepted or not, and the event id the next step refers to. */
class ApprovalResponse(val result: Boolean?, val newEventId: String?)

class NRToken(var token: String?)

/** A named value of the client, such as an order number, that an answer needs. */
class Entity(val name: String, val value: String)

class NRConversationMissingEntities(private val entities: List<Entity>) {
    override fun toString(): String = toJson(entities)
}

/** A client method that an answer calls through `{{action(args)}}`. */
class PersonalInfoRequest(val action: String?, val args: Array<String>?) {
    var userInfo: Map<String, Any>? = null
}

/** An action done for an answer, such as a filled client method. */
class NRAction(val action: String) {
    var userInfo: Map<String, Any>? = null
    var text: String? = null
}
