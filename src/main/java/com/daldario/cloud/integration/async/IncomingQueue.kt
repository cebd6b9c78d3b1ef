package com.daldario.cloud.integration.async

import android.util.Log
import com.daldario.cloud.integration.async.core.ErrorMsg
import com.daldario.cloud.integration.async.core.IncomingContent
import com.daldario.cloud.integration.async.core.IncomingMessage
import com.daldario.cloud.integration.async.core.MessageMsg
import com.daldario.cloud.integration.async.core.MessageType

/**
 * Retains message and error types in timestamp-based positions while resumed; other types are
 * handed back.
 */
internal class IncomingQueue : MessageRegion<IncomingMessage> {

    private val queuedTypes = arrayListOf(
        MessageMsg,
        ErrorMsg
    )
    private val queue = arrayListOf<IncomingMessage>()
    /**
     * Null while paused; add and addAll then retain nothing.
     */
    private var self : IncomingQueue? = this

    override val count: Int get() = queue.size
    override fun pause() { self = null }

    override fun resume() {
        self = this
    }

    /**
     * Returns msg when it is not retained, so the caller handles it. Returns null when it is
     * queued or is already a duplicate.
     */
    internal fun add(msg: IncomingMessage): IncomingMessage? {
        return if (self == null || !queuedTypes.contains(msg.type)) {
            msg
        } else {
            Log.v("AutoMessageHandler", "adding $msg to the auto flow list")
            if (queue.contains(msg)) {
                return null
            }
            val insertIdx = when {
                // When not newer than the last entry, it goes in after the last entry with
                // timestamp <= it. With [1, 3, 5] and 4, that is index 2; with no such entry it
                // goes first.
                queue.lastOrNull()?.content?.timestamp ?: 0 >= msg.content.timestamp ->
                    queue.indexOfLast { it.content.timestamp <= msg.content.timestamp } + 1
                else -> {
                    queue.size
                }
            }
            queue.add(insertIdx, msg)
            null
        }
    }

    override fun clear() {
        queue.clear()
    }

    override fun forEachIndexed(block: (Int, IncomingMessage) -> Unit) {
        queue.forEachIndexed(block)
    }

    /**
     * Removes only the first entry with this messageId and reports whether one was found.
     */
    fun remove(messageId: String?): Boolean {
        val message = queue.firstOrNull { it.content.messageId == messageId }
        return message?.also {
            Log.v(AsyncSession.TAG, "$it was removed from the auto list")
            queue.remove(it)
        } != null
    }

    override fun toString(): String {
        return "autoMessageFlow: retained messages: ${queue.joinToString(separator = "\n")}"
    }

    /**
     * Returns false when paused or when the list is empty. It returns true even if every item was
     * a duplicate. Each item is wrapped as MessageMsg.
     */
    fun addAll(messages: List<IncomingContent>): Boolean {
        if (self == null || messages.isEmpty()) {
            return false
        }
        val strippedMessages =
            messages.map { IncomingMessage(MessageMsg, it) }
                .filterNot { queue.contains(it) }
        if (strippedMessages.isNotEmpty()) {
            // The whole batch goes in as one block, placed by its first item's timestamp after the
            // last entry not newer than it. When no earlier entry exists it goes at index 0, not at
            // the end.
            val insertIdx =
                if (queue.lastOrNull()?.content?.timestamp ?: 0 >= strippedMessages[0].content.timestamp) {
                    queue.indexOfLast { it.content.timestamp <= strippedMessages[0].content.timestamp } + 1
                } else {
                    queue.size
                }
            queue.addAll(insertIdx, strippedMessages)
        }
        return true
    }

    /**
     * An out-of-range index gives null instead of throwing.
     */
    override operator fun get(index: Int): IncomingMessage? =
        queue.takeIf { index < count && index >= 0 }?.get(index)

    override operator fun get(messageType: MessageType): IncomingMessage? =
        queue.firstOrNull { it.type == messageType }
}
