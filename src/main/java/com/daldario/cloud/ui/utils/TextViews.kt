package com.daldario.cloud.ui.utils

import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.widget.TextView
import com.daldario.cloud.ui.structure.configuration.StyleConfig

/**
 * Puts the drawable beside the text: location 0 start, 1 top, 2 end, 3 bottom; the others stay.
 */
fun TextView.placeDrawable(drawable: Drawable?, location: Int) {
    val drawables = compoundDrawablesRelative
    drawables[location.coerceIn(0, 3)] = drawable
    setCompoundDrawablesRelative(drawables[0], drawables[1], drawables[2], drawables[3])
}

/** Applies the style's set values: size in sp, colour, font. */
fun TextView.setStyleConfig(styleConfig: StyleConfig) {
    styleConfig.size?.let { setTextSize(TypedValue.COMPLEX_UNIT_SP, it.toFloat()) }
    styleConfig.color?.let { setTextColor(it) }
    styleConfig.font?.let { typeface = it }
}
