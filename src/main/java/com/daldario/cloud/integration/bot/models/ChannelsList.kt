package com.daldario.cloud.integration.bot.models

/** The channels the server offers for an article. */
open class ChannelsList {
    var channels: List<NRChannel> = emptyList()
}

abstract class ChannelsBase {
    /** Whether [channelRules] (channel type to enabled) lets this channel show. */
    abstract fun isEnabled(channelRules: MutableMap<Int, Boolean>): Boolean

    abstract fun getText(): String
}

class PhoneChannel : NRChannel() {
    override fun getChannelType(): Int = Channels.PhoneNumber

    override fun getChannelTypeName(): String = "Phone"
}
