/*
 * Applies optional text styling to a TextView and leaves each property unchanged when its argument
 * is null. When both gravities are given they are combined with a bitwise or, and the one-argument
 * setTextSize reads the size as sp.
 */
package com.daldario.cloud.ui.views.carousel

import android.graphics.Typeface
import android.widget.TextView

internal fun TextView.setTextProperties(
    hGravity: Int?,
    vGravity: Int?,
    textSize: Float?,
    textColor: Int?,
    font: Typeface?,
) {
    if (hGravity != null && vGravity != null) {
        this.gravity = hGravity or vGravity
    } else if (hGravity != null) {
        this.gravity = hGravity
    } else if (vGravity != null) {
        this.gravity = vGravity
    }
    textSize?.let { setTextSize(it) }
    textColor?.let { setTextColor(it) }
    font?.let { setTypeface(it) }
}
