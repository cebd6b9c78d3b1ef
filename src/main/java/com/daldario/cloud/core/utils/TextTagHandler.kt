package com.daldario.cloud.core.utils

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import androidx.core.text.HtmlCompat

object TextTagHandler {
    /** The HTML as styled text; null for null. */
    @JvmStatic
    fun getSpannedHtml(html: String?): Spanned? =
        html?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY) }
}

/** A clickable span that opens [url] in the app that handles it. */
class UrlActionSpan(val url: String) : ClickableSpan() {
    override fun onClick(widget: View) {
        widget.context.startActivity(
            android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

/** A view and how it shows data. */
interface ViewHolder {
    fun getView(): View?
    fun update(data: Any?)
}
