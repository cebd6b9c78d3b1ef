package com.daldario.cloud.ui.views.chatelement

import android.content.Context
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import com.daldario.cloud.core.utils.TextTagHandler
import com.daldario.cloud.ui.R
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
 * A bubble of the other side (its text may hold markup and links; from the read-more threshold
 * on, it is cut there, with a link that shows it whole) or of the user (with the delivery status
 * of the message).
 */
open class ExtendedBubbleContentHolder(private val adapter: BubbleContentAdapter) : BubbleContentHolder(adapter) {

    override fun prepareTextContent(data: ContentChatElement): Spanned =
        if (data is IncomingElementModel) readmore(TextTagHandler.getSpannedHtml(data.content) ?: SpannableString(""))
        else super.prepareTextContent(data)

    private fun readmore(text: Spanned): Spanned {
        val threshold = elementController?.getReadmoreThreshold(text.length) ?: 0
        val context = viewContext
        if (threshold !in 1 until text.length || context == null) return text
        return SpannableStringBuilder(text.subSequence(0, threshold)).append("… ")
            .append(context.getString(R.string.read_more), object : ClickableSpan() {
                override fun onClick(widget: View) = adapter.setText(text)
            }, 0)
    }

    override fun update(data: Any?) {
        super.update(data)
        (data as? ContentChatElement)?.let { element -> (adapter as? ExtendedBubbleContentAdapter)?.setStatus(element.status) }
    }
}
