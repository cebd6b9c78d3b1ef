/*
 * Wraps one ImageView inside a SpeecherView so the image can be set from outside and always sits
 * centred in the space the parent gives. Measuring sizes the view from the image plus padding, and
 * layout then places the image in the middle of the final bounds.
 */
package com.daldario.cloud.ui.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import com.daldario.cloud.accessibility.components.SpeecherView

/**
 * A [SpeecherView] that shows an image, centred in its bounds.
 */
open class SpeecherImageView(context: Context, attrs: AttributeSet?) : SpeecherView(context, attrs) {
    private val image = ImageView(context)

    init {
        addView(image)
    }

    fun setImageDrawable(drawable: Drawable?) {
        image.setImageDrawable(drawable)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChild(image, widthMeasureSpec, heightMeasureSpec)
        // resolveSize keeps the parent's exact size or caps at its limit, else takes image plus
        // padding.
        setMeasuredDimension(
            resolveSize(image.measuredWidth + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(image.measuredHeight + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Half the spare room, e.g. a 100 px wide view with a 60 px image puts the image at left
        // 20.
        val left = (r - l - image.measuredWidth) / 2
        val top = (b - t - image.measuredHeight) / 2
        image.layout(left, top, left + image.measuredWidth, top + image.measuredHeight)
    }
}
