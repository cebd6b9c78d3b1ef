/*
 * Each provider builds one kind of chat row. overrideFactory creates the bubble adapter, and
 * configure runs it through the base config set in init, then the host's config, then customize.
 * bubbleRow places the resulting holder in a ChatElementView wrapped by a
 * ChatBubbleComponentViewHolder with the controller. The three providers differ only in their
 * holder class and their base customization. Because configure falls back to its input at each
 * step, its result is never null. The cast to BubbleContentAdapter holds only while every step
 * hands back such an adapter.
 */
package com.daldario.cloud.ui.structure.configuration

import android.content.Context
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.structure.elements.OutgoingElementModel
import com.daldario.cloud.ui.structure.elements.SystemMessageElementModel
import com.daldario.cloud.ui.viewholder.ChatBubbleComponentViewHolder
import com.daldario.cloud.ui.viewholder.base.ChatElementViewHolder
import com.daldario.cloud.ui.viewholder.controllers.UIElementController
import com.daldario.cloud.ui.views.adapters.BubbleContentUIAdapter
import com.daldario.cloud.ui.views.chatelement.BubbleContentAdapter
import com.daldario.cloud.ui.views.chatelement.BubbleContentHolder
import com.daldario.cloud.ui.views.chatelement.BubbleContentView
import com.daldario.cloud.ui.views.chatelement.BubbleFactory
import com.daldario.cloud.ui.views.chatelement.ChatElementView
import com.daldario.cloud.ui.views.chatelement.ExtendedBubbleContentHolder
import com.daldario.cloud.ui.views.chatelement.UploadElementViewHolder
import com.daldario.cloud.ui.views.chatelement.ViewsLayoutParams

/** Creates the bubble views of a side of the chat. */
interface BubbleAdapterFactory {
    /**
     * A host replaces overrideFactory to supply its own view, and the default is a plain
     * BubbleContentView.
     */
    fun create(context: Context): BubbleContentAdapter = BubbleContentView(context)
}

/** A row of one bubble, shown by the holder. */
private fun bubbleRow(context: Context, holder: BubbleContentHolder, controller: UIElementController): ChatElementViewHolder =
    ChatBubbleComponentViewHolder(
        ChatElementView(context).apply {
            // The holder's view sits under the id chat_element_bubble_view with the default bubble
            // layout params.
            addHolder(holder, R.id.chat_element_bubble_view, ViewsLayoutParams.getBubbleDefaultLayoutParams())
        },
        controller
    )

/**
 * The user's messages: at the end of the row, with their time and delivery status.
 */
class OutgoingElementUIProvider(context: Context, private val timestampUIProvider: TimestampUIProvider = TimestampUIProvider(context)) :
    UIProvider<BubbleAdapterFactory, BubbleContentUIAdapter, OutgoingElementModel>() {

    // The default factory uses BubbleAdapterFactory's own create.
    override var overrideFactory: BubbleAdapterFactory = object : BubbleAdapterFactory {}

    init {
        // The timestamp style is applied first, then the SDK's outgoing customization.
        // ChatUIProvider passes in its shared TimestampUIProvider, so outgoing times follow its
        // style, while the default parameter builds a separate one. Being the base step, it can be
        // overridden by the host's setConfigure.
        setBaseConfig { adapter -> BubbleFactory.applySDKOutgoingCustomization(adapter.setDefaults(timestampUIProvider)) }
    }

    // Each call creates a new view and adapter, so rows never share one.
    @Suppress("FunctionName")
    fun internal_getOutgoingViewHolder(context: Context, controller: UIElementController): ChatElementViewHolder =
        bubbleRow(context, ExtendedBubbleContentHolder(configure(overrideFactory.create(context)) as BubbleContentAdapter), controller)
}

/**
 * The messages of the chat system (types 4 and 8): centred, without a bubble.
 */
class SystemElementUIProvider(context: Context) :
    UIProvider<BubbleAdapterFactory, BubbleContentUIAdapter, SystemMessageElementModel>() {

    /**
     * The default factory uses BubbleAdapterFactory's own create.
     */
    override var overrideFactory: BubbleAdapterFactory = object : BubbleAdapterFactory {}

    init {
        // System rows get only the SDK's system customization, and no timestamp style is applied
        // here.
        setBaseConfig { adapter -> BubbleFactory.applySDKSystemCustomization(adapter) }
    }

    /**
     * Every system message type gets the same plain BubbleContentHolder row.
     */
    @Suppress("FunctionName", "UNUSED_PARAMETER")
    fun internal_getSystemViewHolder(context: Context, type: Int, controller: UIElementController): ChatElementViewHolder =
        bubbleRow(context, BubbleContentHolder(configure(overrideFactory.create(context)) as BubbleContentAdapter), controller)
}

/**
 * The files the user sends: an outgoing bubble with the file's icon, name and size.
 */
class UploadElementUIProvider(context: Context) :
    UIProvider<BubbleAdapterFactory, BubbleContentUIAdapter, OutgoingElementModel>() {

    /**
     * The default factory uses BubbleAdapterFactory's own create.
     */
    override var overrideFactory: BubbleAdapterFactory = object : BubbleAdapterFactory {}

    init {
        // Uploads get the outgoing customization but not the timestamp defaults that
        // OutgoingElementUIProvider applies.
        setBaseConfig { adapter -> BubbleFactory.applySDKOutgoingCustomization(adapter) }
    }

    /**
     * UploadElementViewHolder is used as the holder in place of the outgoing text holder.
     */
    @Suppress("FunctionName")
    fun internal_getOutgoingViewHolder(context: Context, controller: UIElementController): ChatElementViewHolder =
        bubbleRow(context, UploadElementViewHolder(configure(overrideFactory.create(context)) as BubbleContentAdapter), controller)
}
