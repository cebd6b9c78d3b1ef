/*
 * A chat engine for async accounts that also fetches missed messages, sends timestamped messages
 * and holds their AsyncDetails.
 */
package com.daldario.cloud.integration.async

import com.daldario.cloud.integration.async.core.AsyncDetails
import com.daldario.cloud.integration.async.core.AsyncListener
import com.daldario.cloud.integration.core.ChatEngine

interface AsyncEngine : ChatEngine<AsyncAccount, AsyncListener> {

    fun fetchMissed()

    fun send(messageId: String? = null, timestamp: Long, message: String)

    var asyncDetails: AsyncDetails
}
