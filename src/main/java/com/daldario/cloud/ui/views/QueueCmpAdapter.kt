package com.daldario.cloud.ui.views

import android.graphics.drawable.Drawable
import com.daldario.cloud.core.utils.Notifiable
import com.daldario.cloud.ui.structure.configuration.StyleConfig

/**
 * The queue strip's look and the notifier that keeps its position up to date.
 */
interface QueueCmpAdapter {
    var positionInChat: Int

    fun setDrawable(drawableConfig: DrawableConfig)

    fun setTextStyle(styleConfig: StyleConfig)

    fun gravity(gravity: Int)

    fun locateOnTop()

    fun getNotifier(): Notifiable
}

/**
 * A drawable beside a text: drawableLocation 0 start, 1 top, 2 end, 3 bottom.
 */
class DrawableConfig {
    var drawable: Drawable? = null
    var compoundDrawablesPadding: Int? = null
    var drawableLocation: Int? = null
}
