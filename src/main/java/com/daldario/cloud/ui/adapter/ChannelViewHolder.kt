/*
 * Shows one channel in a row. The row view comes from the provider's override factory, and its
 * text view is looked up by the configured id. bind puts the channel's button text and icon into
 * that view, and clear resets it.
 */
package com.daldario.cloud.ui.adapter

import android.view.View
import android.widget.TextView
import com.daldario.cloud.integration.bot.models.NRChannel
import com.daldario.cloud.ui.structure.configuration.QuickOptionUIProvider

internal class ChannelViewHolder(itemView: View, private val uiProvider: QuickOptionUIProvider): OptionBaseViewHolder(itemView) {
    /**
     * When the found view is a child rather than the row itself, its own click and long-click
     * handling is turned off so the row receives the taps.
     */
    private var channelText: TextView? = itemView.findViewById<TextView>(uiProvider.overrideFactory.info().innerActiveViewId)?.also {
        if (it != itemView) {
            it.isClickable = false
            it.isLongClickable = false
        }
    }

    fun bind(channel: NRChannel) {
        // If no view with the configured id exists, bind does nothing.
        channelText?.let { text ->
            text.text = channel.buttonText
            applyOptionIcon(iconFunction(uiProvider.overrideFactory), channel.getChannelType(), channel.icon, text)
        }
    }

    override fun clear() {
        super.clear(channelText)
    }
}
