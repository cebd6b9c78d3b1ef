package com.daldario.cloud.integration.async.core

import com.daldario.cloud.integration.async.AsyncSession

/**
 * What an async session needs to reach the service: the account's key and application, the
 * visitor, the chat to resume (senderId, lastReceivedId), and, once the config is fetched, the
 * STOMP endpoint, the channel messages go to and the brandings.
 */
class AsyncDetails(var apiKey: String, var appId: String, var userInfo: UserInfo) {
    var language: String? = null
    var ackTimeout: Long = AsyncSession.AckWaitTimeout
    var senderId: Long? = null
    var lastReceivedId: String? = null
    var shouldStartNewChat: Boolean = true
    var domainPostfix: String = "com"
    var brandings: Map<String, String> = emptyMap()
    var stompEndpoint: String = ""
    var outgoingChannel: String = ""

    /** Takes the endpoint, the outgoing channel and the brandings of a fetched config. */
    fun update(response: AsyncConfigResponse) {
        response.stompUrl?.let { stompEndpoint = it }
        response.outgoingChannel?.let { outgoingChannel = it }
        response.brandings?.let { brandings = it }
    }
}

/** The async chat config as the service answers it; usable only with status "success" and a stompUrl. */
class AsyncConfigResponse(
    val status: String? = null,
    val stompUrl: String? = null,
    val error: String? = null,
    val outgoingChannel: String? = null,
    val brandings: Map<String, String>? = null
)
