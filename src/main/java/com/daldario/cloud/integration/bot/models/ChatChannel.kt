/*
 * A Chat-type channel that carries provider details and an API key, with fixed type and name
 * overrides.
 */
package com.daldario.cloud.integration.bot.models

class ChatChannel : NRChannel() {
    var providerName: String? = null
    var providerConfig: String? = null
    var apiKey: String? = null
        private set
    var chatProvider: String? = null
    override fun getChannelType(): Int = Channels.Chat

    override fun getChannelTypeName(): String = "Chat"
}
