/*
 * Horizontal LinearLayout that implements CarouselInfoContainer by inflating an icon and a text
 * view and passing each call to one of them. Text, time, timestamp visibility, styles and
 * background go to the text view, and the drawable goes to the icon. Margins become this layout's
 * own padding, and the gap and alignment setters edit the children's existing layout params in
 * place.
 */
package com.daldario.cloud.ui.views.carousel

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Spanned
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.daldario.cloud.ui.databinding.CarouselInfoViewBinding
import com.daldario.cloud.ui.structure.configuration.StyleConfig
import com.daldario.cloud.ui.structure.configuration.TimestampStyle

open class CarouselInfoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr), CarouselInfoContainer {

    /**
     * Initialized before the init block runs, so the children exist when the layout is first
     * configured.
     */
    private val binding: CarouselInfoViewBinding =
        CarouselInfoViewBinding.inflate(LayoutInflater.from(context), this)

    init {
        // Defaults are assigned only when no layout params exist yet at construction.
        if(layoutParams == null) {
            layoutParams = CarouselView.ViewsLayoutParams.getInfoDefaultLayoutParams()
        }
        orientation = HORIZONTAL
    }

    override fun setMargins(left: Int, top: Int, right: Int, bottom: Int) {
        // Applied as padding, so the spacing falls inside this view's own background.
        setPadding(left, top, right, bottom)
    }

    override fun setText(text: Spanned) {
        binding.crInfoText.setText(text)
    }

    override fun setTime(time: Long) {
        binding.crInfoText.setTime(time)
    }

    override fun enableTimestamp(state: Boolean) {
        binding.crInfoText.enableTimestampView(state)
    }

    override fun setIcon(icon: Drawable?) {
        binding.crInfoIcon.setImageDrawable(icon)
    }

    override fun setTimestampStyle(timestampStyle: TimestampStyle) {
        binding.crInfoText.setTimestampStyle(timestampStyle)
    }

    override fun setTextStyle(styleConfig: StyleConfig) {
        binding.crInfoText.setTextStyle(styleConfig)
    }

    override fun setDefaultStyle(styleConfig: StyleConfig, timestampStyle: TimestampStyle) {
        binding.crInfoText.setDefaultStyle(styleConfig, timestampStyle)
    }

    override fun setIconTextGap(pixelsGap: Int) {
        // Only the text's left margin changes, which puts the gap between icon and text; the cast
        // requires the text to be a direct child of this LinearLayout. No requestLayout is called
        // here, so the change shows on the next layout pass.
        val lp: LayoutParams = binding.crInfoText.layoutParams as LayoutParams
        lp.setMargins(pixelsGap, lp.topMargin, lp.rightMargin, lp.bottomMargin)
    }

    override fun setIconAlignment(alignment: Int) {
        val lp: LayoutParams = binding.crInfoIcon.layoutParams as LayoutParams
        // Values other than TOP or BOTTOM leave the icon's gravity unchanged.
        when(alignment){
            Gravity.TOP -> lp.gravity = Gravity.TOP
            Gravity.BOTTOM -> lp.gravity = Gravity.BOTTOM
        }
    }

    override fun setTextBackground(background: Drawable?) {
        binding.crInfoText.setBackground(background)
    }
}
