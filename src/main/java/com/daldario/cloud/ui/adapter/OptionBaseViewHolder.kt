package com.daldario.cloud.ui.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daldario.cloud.ui.structure.configuration.QuickOptionUIProvider

/**
 * The view of an option: its text, with the icon of its channel when it has one.
 */
abstract class OptionBaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    open fun clear() {}

    /** Empties the text and takes its icons away. */
    fun clear(textView: TextView?) {
        textView?.text = ""
        textView?.setCompoundDrawablesRelative(null, null, null, null)
    }

    /** Puts the channel's icon before the text; an icon given by URL is not loaded. */
    @Suppress("UNUSED_PARAMETER")
    fun applyOptionIcon(getDrawable: ((Context, Int) -> Drawable?)?, channelType: Int, iconUrl: String?, textView: TextView) {
        getDrawable?.invoke(textView.context, channelType)?.let { icon ->
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null)
        }
    }

    fun iconFunction(factory: QuickOptionUIProvider.QuickOptionFactory): (Context, Int) -> Drawable? = factory::getDrawable
}
