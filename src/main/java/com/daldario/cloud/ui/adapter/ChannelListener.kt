package com.daldario.cloud.ui.adapter

import com.daldario.cloud.integration.bot.models.NRChannel

/** Told of the channel the user picks. */
interface ChannelListener {
    fun onChannelSelected(channel: NRChannel)
}
