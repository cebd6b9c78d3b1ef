/*
 * Groups the UI providers for chat list elements. The upload, system, incoming and outgoing
 * providers are all built from the context. Layout info for the date header and the waiting
 * progress row comes from overrideFactory. Its Defaults class keeps every default interface
 * method.
 */
package com.daldario.cloud.ui.structure.configuration

import android.content.Context
import android.view.View

import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.viewholder.ProgressViewHolder
import com.daldario.cloud.ui.viewholder.base.ChatComponentViewHolder

class ChatElementsUIProvider(
    context: Context,
    private val datestampUIProvider: DatestampUIProvider =
        DatestampUIProvider(context),
    timestampUIProvider: TimestampUIProvider = TimestampUIProvider(context),
) :
    UIProvider<ChatElementsUIProvider.ChatElementsFactory, Unit, Unit>() {

    val uploadUIProvider = UploadElementUIProvider(context)
    val systemUIProvider = SystemElementUIProvider(context)
    /**
     * Incoming and outgoing providers receive the same timestampUIProvider instance, so both kinds
     * of element use one timestamp configuration.
     */
    val incomingUIProvider = IncomingElementUIProvider(context, timestampUIProvider)
    val outgoingUIProvider = OutgoingElementUIProvider(context, timestampUIProvider)

    override var overrideFactory: ChatElementsFactory = ChatElementsFactory.Defaults()

    interface ChatElementsFactory {
        class Defaults : ChatElementsFactory

        fun datestampInfo(): ViewInfo = ViewInfo(
            R.layout.chat_header_view,
            R.id.header_text
        )

        fun waitingProgressInfo(): ViewInfo = ViewInfo(
            R.layout.progress_item_viewholder
        )
    }

    /**
     * Returns the datestamp provider passed in at construction, or the one built by default from
     * the context.
     */
    fun internal_getDatestampUIProvider() = datestampUIProvider
    fun internal_getProgressViewHolder(
        view: View
    ): ChatComponentViewHolder = ProgressViewHolder(view)
}
