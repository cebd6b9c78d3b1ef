package com.daldario.cloud.ui.views.chatelement

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.view.View
import com.daldario.cloud.core.utils.TextTagHandler
import com.daldario.cloud.ui.structure.configuration.UiConfigurations
import com.daldario.cloud.ui.structure.elements.ContentChatElement
import com.daldario.cloud.ui.structure.elements.IncomingElementModel
import com.daldario.cloud.ui.viewholder.controllers.UIElementController
import com.daldario.cloud.ui.views.carousel.ElementControlledViewHolder

/**
 * Shows a content element in a bubble: its text as written, and its time when the chat displays
 * times.
 */
open class BubbleContentHolder(private val adapter: BubbleContentAdapter) : ElementControlledViewHolder {

    val viewContext: Context?
        get() = adapter.uiContext

    override var elementController: UIElementController? = null
        set(value) {
            field = value
            value?.let { adapter.setDefaultStyle(it.textStyleConfig, it.timestampStyle) }
        }

    fun getContentView(): BubbleContentAdapter = adapter

    open fun prepareTextContent(data: ContentChatElement): Spanned = SpannableString(data.content)

    override fun update(data: Any?) {
        (data as? ContentChatElement)?.let { element ->
            adapter.setText(prepareTextContent(element))
            val showTime = elementController?.isEnabled(
                "TimestampDisplay", UiConfigurations.FeaturesDefaults.isEnabled("TimestampDisplay")
            ) ?: UiConfigurations.FeaturesDefaults.isEnabled("TimestampDisplay")
            if (showTime) adapter.setTime(element.timestamp) else adapter.enableTimestampView(false)
        }
    }

    override fun getView(): View = adapter.getView()
}

/**
 * A bubble of the other side (its text may hold markup and links) or of the user (with the
 * delivery status of the message).
 */
open class ExtendedBubbleContentHolder(private val adapter: BubbleContentAdapter) : BubbleContentHolder(adapter) {

    override fun prepareTextContent(data: ContentChatElement): Spanned =
        if (data is IncomingElementModel) TextTagHandler.getSpannedHtml(data.content) ?: SpannableString("")
        else super.prepareTextContent(data)

    override fun update(data: Any?) {
        super.update(data)
        (data as? ContentChatElement)?.let { element -> (adapter as? ExtendedBubbleContentAdapter)?.setStatus(element.status) }
    }
}
