package com.daldario.cloud.ui.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.integration.bot.models.QuickOption
import com.daldario.cloud.integration.core.IncomingElementEvent
import com.daldario.cloud.integration.core.UserEvent
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.structure.elements.OptionsChatElement
import com.daldario.cloud.ui.viewholder.controllers.UIElementController
import com.daldario.cloud.ui.views.carousel.ElementControlledViewHolder

/** Hears the option the user picks, with its position. */
interface OptionActionListener {
    fun onSelected(option: QuickOption, position: Int)
}

/**
 * A view that shows options, and the context it is shown in.
 */
interface OptionsContainer<T> {
    fun getUiContext(): Context

    val viewContext: Context
        get() = when (this) {
            is View -> context
            is RecyclerView.ViewHolder -> itemView.context
            else -> throw IllegalStateException("${javaClass.simpleName} has no view")
        }

    /** The layout of each option; null keeps the current one. */
    fun overrideOptionsLayoutResource(optionLayoutRes: Int?) {}

    fun clear() {}
}

/** How options look, and who hears the one picked. */
interface OptionsProperties {
    val optionsBackground: Drawable?
    val optionActionListener: OptionActionListener?
        get() = null
}

/**
 * Fills a layout with one view per option, from the option layout: the option's text goes in its
 * text view, and a click on it goes to the properties' listener.
 */
open class OptionsAdapter {
    open fun setOptions(layout: LinearLayout, options: List<QuickOption>?, layoutRes: Int, textViewId: Int, properties: OptionsProperties) {
        layout.removeAllViews()
        options?.forEachIndexed { position, option ->
            val view = LayoutInflater.from(layout.context).inflate(layoutRes, layout, false)
            (view.findViewById<TextView>(textViewId) ?: view as? TextView)?.apply {
                text = option.text
                properties.optionsBackground?.constantState?.let { background = it.newDrawable() }
                setOnClickListener { properties.optionActionListener?.onSelected(option, position) }
            }
            layout.addView(view)
        }
    }
}

/**
 * The persistent options of an answer, below its bubble; the one picked goes to the element's
 * controller as an "option_selection".
 */
class PersistentOptionsHolder(context: Context) : ElementControlledViewHolder, OptionsProperties {
    private val layout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private var statement: ChatStatement? = null
    override var elementController: UIElementController? = null
    override val optionsBackground: Drawable? = null
    override val optionActionListener = object : OptionActionListener {
        override fun onSelected(option: QuickOption, position: Int) {
            elementController?.handleEvent("user_action", IncomingElementEvent(statement, UserEvent.ActionOptionSelection, option))
        }
    }

    override fun getView(): View = layout

    override fun update(data: Any?) {
        val element = data as? OptionsChatElement
        statement = element?.chatStatement
        OptionsAdapter().setOptions(layout, element?.getPersistentOptions(), R.layout.quick_option_view, R.id.quick_option_text, this)
        layout.visibility = if (layout.childCount > 0) View.VISIBLE else View.GONE
    }
}
