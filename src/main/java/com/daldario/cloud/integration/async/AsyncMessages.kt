package com.daldario.cloud.integration.async

import android.util.Log
import com.daldario.cloud.core.utils.IOScope
import com.daldario.cloud.integration.async.core.AsyncMessage
import com.daldario.cloud.integration.async.core.ErrorMsg
import com.daldario.cloud.integration.async.core.IncomingContent
import com.daldario.cloud.integration.async.core.IncomingMessage
import com.daldario.cloud.integration.async.core.Message
import com.daldario.cloud.integration.async.core.MessageType
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Log tag, private to this file.
 */
private const val TAG = "MessagesManager"

/** A set of messages held in order, which can be paused and resumed. */
internal interface MessageRegion<T> {
    val count: Int
    fun pause()
    fun resume()
    fun clear()
    fun forEachIndexed(block: (Int, T) -> Unit)
    operator fun get(index: Int): T?
    operator fun get(messageType: MessageType): T?
}

/**
 * A message to send to [destination]: it waits [timeout] millis for its ack, and is posted up to
 * [retries] times in all; with [expectAck] false it counts as done once posted.
 */
class MessageJobData(
    val message: AsyncMessage<*>,
    val destination: String,
    val timeout: Long,
    val retries: Int,
    val expectAck: Boolean
) {
    internal var tries = 0
    internal var timer: Job? = null
}

/**
 * Sends the visitor's messages and matches the service's acks to them by responseTo. The
 * [outgoing] ones go out one at a time, in order, each after the previous one was acknowledged or
 * given up; those given to [send] go out at once. A message that is not acknowledged in time is
 * posted again, and after its last try removed with the error "timeout". [onMessageRemoved] gets
 * every message that is done: with its ack (if any) and a null error when it was delivered.
 * [incoming] holds the service's messages while the session replays them in order.
 */
internal class MessageSendingManager {
    var post: (AsyncMessage<*>, String) -> Unit = { _, _ -> }
    var onMessageRemoved: (Message<*>, IncomingMessage?, String?) -> Unit = { _, _, _ -> }
    val incoming = IncomingQueue()
    val outgoing = OutgoingQueue()

    /** The messages sent at once that still wait for their acks. */
    private val parallel = arrayListOf<MessageJobData>()
    private val scope = IOScope()

    fun add(message: IncomingMessage): IncomingMessage? = incoming.add(message)

    fun addAll(messages: List<IncomingContent>) = incoming.addAll(messages)

    fun add(job: MessageJobData) = outgoing.add(job)

    fun send(job: MessageJobData) {
        synchronized(this) { parallel += job }
        post(job)
    }

    /** The message of [type] that is still to be sent or acknowledged. */
    operator fun get(type: MessageType): MessageJobData? =
        synchronized(this) { parallel.firstOrNull { it.message.messageType == type } } ?: outgoing[type]

    /** Completes the message that [message] answers; returns [message] when it answers none. */
    fun onMessage(message: IncomingMessage): IncomingMessage? {
        val job = synchronized(this) {
            parallel.firstOrNull { it.message.id == message.responseTo } ?: outgoing.inFlight?.takeIf { it.message.id == message.responseTo }
        } ?: return message
        removed(job, message, if (message.type == ErrorMsg) message.content.text ?: ErrorMsg else null)
        return null
    }

    /** A live agent message shows that the chat is open although its [type] message is not acknowledged. */
    fun resumeDelayed(type: MessageType) {
        if (get(type) != null) outgoing.resume()
    }

    /** The connection is lost: nothing is sent and no ack is waited for until [activate]. */
    fun pause() {
        incoming.pause()
        outgoing.pause()
        synchronized(this) { (parallel + listOfNotNull(outgoing.inFlight)).forEach { it.timer?.cancel() } }
    }

    /**
     * A connection is up: what was sent at once on an earlier one is dropped, and the message that
     * was on its way is sent again, in its turn, once [outgoing] resumes.
     */
    fun activate() = synchronized(this) {
        parallel.forEach { it.timer?.cancel() }
        parallel.clear()
        outgoing.inFlight?.let {
            it.tries = 0
            outgoing.inFlight = null
        }
    }

    fun clear() = synchronized(this) {
        parallel.forEach { it.timer?.cancel() }
        parallel.clear()
        outgoing.clear()
        incoming.clear()
    }

    private fun post(job: MessageJobData) {
        job.tries++
        Log.v(TAG, "posting ${job.message.messageType} ${job.message.id}, try ${job.tries} of ${job.retries}")
        post(job.message, job.destination)
        if (!job.expectAck) return removed(job, null, null)
        job.timer = scope.launch {
            delay(job.timeout)
            when {
                synchronized(this@MessageSendingManager) { job !in parallel && outgoing.inFlight !== job } -> {}
                job.tries < job.retries -> post(job)
                else -> removed(job, null, "timeout")
            }
        }
    }

    /** Reports [job] once, whichever of its ack and its timeout comes first, and sends the next. */
    private fun removed(job: MessageJobData, ack: IncomingMessage?, error: String?) {
        val removed = synchronized(this) {
            job.timer?.cancel()
            parallel.remove(job) || outgoing.remove(job)
        }
        if (!removed) return
        onMessageRemoved(job.message.payload, ack, error)
        outgoing.next()
    }

    /** The ordered messages; the first is on its way (in flight) unless paused before it was sent. */
    inner class OutgoingQueue : MessageRegion<MessageJobData> {
        private val jobs = arrayListOf<MessageJobData>()
        private var paused = true
        internal var inFlight: MessageJobData? = null

        override val count: Int get() = synchronized(this@MessageSendingManager) { jobs.size }

        override fun pause() = synchronized(this@MessageSendingManager) { paused = true }

        override fun resume() {
            synchronized(this@MessageSendingManager) { paused = false }
            next()
        }

        override fun clear() = synchronized(this@MessageSendingManager) {
            jobs.forEach { it.timer?.cancel() }
            jobs.clear()
            inFlight = null
        }

        override fun forEachIndexed(block: (Int, MessageJobData) -> Unit) =
            synchronized(this@MessageSendingManager) { jobs.toList() }.forEachIndexed(block)

        override fun get(index: Int): MessageJobData? = synchronized(this@MessageSendingManager) { jobs.getOrNull(index) }

        override fun get(messageType: MessageType): MessageJobData? =
            synchronized(this@MessageSendingManager) { jobs.firstOrNull { it.message.messageType == messageType } }

        internal fun add(job: MessageJobData) {
            synchronized(this@MessageSendingManager) { jobs += job }
            next()
        }

        internal fun remove(job: MessageJobData): Boolean {
            if (inFlight === job) inFlight = null
            return jobs.remove(job)
        }

        /** Sends the first message unless paused or one is still on its way. */
        internal fun next() {
            val job = synchronized(this@MessageSendingManager) {
                jobs.firstOrNull()?.takeIf { !paused && inFlight == null }?.also { inFlight = it }
            } ?: return
            post(job)
        }
    }
}
