package com.daldario.cloud.ui.views.carousel

import android.graphics.drawable.Drawable
import android.text.Spanned
import android.view.Gravity
import androidx.annotation.IntDef
import com.daldario.cloud.ui.structure.configuration.StyleConfig
import com.daldario.cloud.ui.structure.configuration.TimestampStyle
import com.daldario.cloud.ui.views.adapters.ViewContainer
import kotlin.annotation.AnnotationRetention

/**
 * Setters with empty bodies are optional no-ops; margins and the three style setters must be
 * implemented.
 */
interface CarouselInfoContainer : ViewContainer {
    /**
     * Lint-only check that limits icon alignment to TOP or BOTTOM; SOURCE retention keeps it out
     * of compiled classes.
     */
    @IntDef(Gravity.TOP, Gravity.BOTTOM)
    @Retention(AnnotationRetention.SOURCE)
    annotation class IconAlignment

    fun setMargins(left: Int, top: Int, right: Int, bottom: Int)
    fun setText(text: Spanned) {}
    fun setTime(time: Long) {}
    fun enableTimestamp(state: Boolean) {}
    fun setIcon(icon: Drawable?) {}
    fun setTimestampStyle(timestampStyle: TimestampStyle)
    fun setTextStyle(styleConfig: StyleConfig)
    fun setDefaultStyle(styleConfig: StyleConfig, timestampStyle: TimestampStyle)

    /**
     * the gap between the text and the icon in pixels
     */
    fun setIconTextGap(pixelsGap: Int) {}

    /**
     * the alignment of the icon. Possible: <br>
     * [Gravity.TOP] <br>
     * [Gravity.BOTTOM]
     */
    @IconAlignment
    fun setIconAlignment(alignment: Int) {}

    /**
     * The background of the element.
     * It can be set to null to explicitly disable it [null].
     */
    fun setTextBackground(background: Drawable?) {}

}
