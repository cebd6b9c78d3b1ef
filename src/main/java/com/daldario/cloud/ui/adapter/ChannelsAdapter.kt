/*
 * Fills a RecyclerView with a list of channels. Each row is built by the UI provider's override
 * factory and bound through ChannelViewHolder. Each row also gets a click listener that reports
 * its channel and a left margin. setChannels replaces the whole list.
 */
package com.daldario.cloud.ui.adapter

import android.util.Log
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.daldario.cloud.integration.bot.models.NRChannel
import com.daldario.cloud.ui.structure.configuration.QuickOptionUIProvider

internal class ChannelsAdapter(
        private var channels: List<NRChannel> = emptyList(),
        var uiProvider: QuickOptionUIProvider = QuickOptionUIProvider(),
        private val listener: ChannelListener? = null
) : RecyclerView.Adapter<ChannelViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        return uiProvider.overrideFactory.create(parent.context, parent).let { ChannelViewHolder(it, uiProvider) }
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        // A position outside the list is logged instead of throwing; for example, position 3 with
        // 3 channels logs "3/3".
        if (position in 0 until channels.size) {
            val channel = channels[position]
            holder.bind(channel)
            // The first row gets startMargin and every later row gets optionsMargin, but only when
            // its layout params support margins.
            holder.itemView.apply {
                setOnClickListener {
                    listener?.onChannelSelected(channel)
                }
                (layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin = if (position == 0) uiProvider.startMargin else uiProvider.optionsMargin
            }
        } else {
            Log.e("QuickOptionsAdapter", "onBindViewHolder: position is outOfRange ($position/${channels.size})")
        }
    }

    override fun getItemCount() = channels.size

    override fun onViewRecycled(holder: ChannelViewHolder) {
        // The recycled row is cleared so that a reused view does not keep old content.
        holder.clear()
    }

    fun setChannels(channels: List<NRChannel>) {
        this.channels = channels
        // No change details are given, so every row is rebound.
        notifyDataSetChanged()
    }
}
