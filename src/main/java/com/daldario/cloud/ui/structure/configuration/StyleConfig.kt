package com.daldario.cloud.ui.structure.configuration

import android.graphics.Typeface

/**
 * A text style: size in sp, colour and font; null keeps the view's own.
 */
open class StyleConfig @JvmOverloads constructor(
    var size: Int? = null,
    textColor: Int? = null,
    var font: Typeface? = null
) {
    var color: Int? = textColor

    companion object {
        @JvmStatic
        fun empty() = StyleConfig()
    }
}

/**
 * How a message's time is shown: its pattern and text style.
 */
class TimestampStyle @JvmOverloads constructor(
    var format: String = DefaultFormat,
    var styleConfig: StyleConfig = StyleConfig.empty()
) {
    companion object {
        const val DefaultFormat = "HH:mm"

        @JvmStatic
        fun empty() = TimestampStyle()
    }
}
