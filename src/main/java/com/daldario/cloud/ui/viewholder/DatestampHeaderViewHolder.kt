package com.daldario.cloud.ui.viewholder

import android.view.View
import android.widget.TextView
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.structure.elements.ChatElement
import com.daldario.cloud.ui.viewholder.base.ChatElementViewHolder
import com.daldario.cloud.ui.viewholder.controllers.UIElementController

/**
 * The header over a day's elements: its text is the header's content, or the formatted date.
 */
class DatestampHeaderViewHolder(view: View, controller: UIElementController) : ChatElementViewHolder(view, controller) {

    private val textView: TextView? = view as? TextView ?: view.findViewById(R.id.header_text)

    /** The header's text as shown. */
    val text: CharSequence?
        get() = textView?.text

    override fun bind(element: ChatElement, position: Int, lastUnremovablePosition: Int) {
        textView?.text = element.content.ifEmpty { controller.datestampFormatFactory.formatDate(element.timestamp) }
    }
}
