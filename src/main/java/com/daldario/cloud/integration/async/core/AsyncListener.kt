package com.daldario.cloud.integration.async.core

import com.daldario.cloud.integration.bold.visitorapi.EndedReason
import com.daldario.cloud.integration.core.LiveChatListener

/** What an async session reports beside the live-chat callbacks. */
interface AsyncListener : LiveChatListener {
    /** The socket is open; the chat waits for its start to be acknowledged. */
    fun chatCreated() {}

    /** The chat went on after a dropped socket was replaced. */
    fun chatReconnected() {}

    /** The count of missed messages about to be replayed, then FetchDone (0) when the fetch is over. */
    fun onMissedFetched(status: Int) {}

    /** The id of the last agent message received, to resume from. */
    fun lastReceivedIdUpdate(id: String) {}

    fun chatEnded(endedReason: EndedReason) {}
}
