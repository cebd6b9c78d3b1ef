/*
 * Fills a carousel item's options row through the base OptionsAdapter, then hides the dummy
 * placeholder and copies a color background.
 */
package com.daldario.cloud.ui.views.carousel

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.LinearLayout
import com.daldario.cloud.integration.bot.models.QuickOption
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.views.OptionsAdapter
import com.daldario.cloud.ui.views.OptionsProperties

class CarouselItemOptionsAdapter : OptionsAdapter() {

    companion object {
        const val Dummy = "DUMMY"
    }

    fun setOptions(layout: LinearLayout, innerOptions: List<QuickOption>?, optionLayoutRes: Int, itemProperties: OptionsProperties) {
        super.setOptions(layout,
            innerOptions,
            optionLayoutRes,
            R.id.c_item_inner_options_text,
            itemProperties)
        // Hide 1st view for "dummy" options
        // Should be only 1 if at all
        val hasDummy = layout.childCount > 0 && innerOptions?.get(0)?.kind == Dummy
        // Only the first option is checked; its view is made INVISIBLE, not GONE, so it still
        // takes up space in the row.
        layout.takeIf { hasDummy }?.getChildAt(0)?.visibility = View.INVISIBLE// Note: [dummies] contain only 1 option
        //Inherit background color from options properties
        itemProperties.optionsBackground?.let { background ->
            (background as? ColorDrawable)?.constantState?.newDrawable()?.also {
                // Only a ColorDrawable is copied, as a new drawable from its constant state, so
                // the layout gets its own instance; other drawable types leave the background
                // unchanged.
                layout.background = it
            }
        }
    }
}
