package com.daldario.cloud.integration.async.core

import com.daldario.cloud.core.utils.SystemUtil
import com.google.gson.Gson

/** The type of a message on the wire; an ack is typed "<type>-ack". */
typealias MessageType = String

const val StartChatMsg: MessageType = "start-chat"
const val FinishChatMsg: MessageType = "finish-chat"
const val ConversationMsg: MessageType = "conversation"
const val GetHistoryMsg: MessageType = "get-history"
const val GetHistoryAckMsg: MessageType = "get-history-ack"
const val HistoryMsg: MessageType = "history"
const val MessageMsg: MessageType = "message"
const val ErrorMsg: MessageType = "error"

open class Content(var messageId: String? = null, var text: String? = null, var timestamp: Long = 0)

/** What the service sends: an agent's message, an ack's status, or the history's messages. */
class IncomingContent : Content() {
    var agentName: String? = null
    var agentThumbnailUrl: String? = null
    var status: String? = null
    var messages: ArrayList<IncomingContent>? = null
}

/** What the visitor sends; each has its own messageId. */
class UserContent(
    text: String?,
    timestamp: Long,
    var lastReceivedId: String? = null,
    val userInfo: UserInfo? = null
) : Content(SystemUtil.generateUniqueId(), text, timestamp)

open class Message<T : Content>(val type: MessageType, val id: String, val content: T)

/** A message from the service; [responseTo] names the message that it acknowledges. */
class IncomingMessage(type: MessageType, content: IncomingContent, id: String = content.messageId ?: SystemUtil.generateUniqueId()) :
    Message<IncomingContent>(type, id, content) {
    @Transient var targetTopic: String? = null
    var responseTo: String? = null

    private val key get() = content.messageId ?: id

    /** The same message whether it came live or in a history. */
    override fun equals(other: Any?) = other is IncomingMessage && other.type == type && other.key == key

    override fun hashCode() = type.hashCode() * 31 + key.hashCode()

    override fun toString() = "IncomingMessage($type, $key, responseTo=$responseTo, ${content.text})"
}

class UserMessage(type: MessageType, id: String, content: UserContent) : Message<UserContent>(type, id, content)

/** The envelope of a message that the visitor sends; its JSON is the STOMP body. */
class AsyncMessage<T : Content>(val appId: String, val payload: Message<T>, val senderId: String) {
    val messageType: MessageType get() = payload.type
    val id: String get() = payload.id

    override fun toString(): String = Gson().toJson(this)
}
