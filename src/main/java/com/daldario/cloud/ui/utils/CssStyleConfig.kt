package com.daldario.cloud.ui.utils

import android.graphics.Typeface

import com.daldario.cloud.ui.structure.configuration.StyleConfig

/**
 * UI library styling configs.
 */
class CssStyleConfig : StyleConfig {
  var fontFamily: String
  var fontUrl: String? = null
  var fontStyle = FontParams.Normal
  var fontWeight = FontParams.Normal

  /**
   * Sets up styling configs.
   * @param size size of text
   * @param color color for your text
   * @param fontFamily font family of your text
   * @param faceStyle can be bold,italic or BoldItalic.
   */
  constructor(fontFamily: String = "", size: Int? = null, color: Int? = null, faceStyle: Int = Typeface.NORMAL) : super(size, color, Typeface.create(fontFamily, faceStyle)) {
    this.fontFamily = fontFamily
    setFontStyle(faceStyle)
  }

  /**
   * Alternative constructor with source builder
   * @param fontFamily font family of your text
   * @param fontUrl url to font style
   * @param sourceStyleConfig if not Null, source style params will be applied to a new instance
   */
  constructor(fontFamily: String = "", fontUrl: String? = null, sourceStyleConfig: StyleConfig?) : super(sourceStyleConfig?.size, sourceStyleConfig?.color, sourceStyleConfig?.font) {
    this.fontUrl = fontUrl
    this.fontFamily = fontFamily
    // When the source has no font, style and weight keep their "normal" defaults.
    sourceStyleConfig?.font?.let {
      setFontStyle(it.style)
    }
  }

  /**
   * Maps an Android Typeface style to CSS font-style and font-weight values. For example, BOLD
   * gives "normal" and "bold", while BOLD_ITALIC gives "italic" and "bold".
   */
  fun setFontStyle(faceStyle: Int) {
    fontStyle = when (faceStyle) {
      Typeface.ITALIC, Typeface.BOLD_ITALIC -> FontParams.Italic
      else -> FontParams.Normal
    }
    fontWeight = when (faceStyle) {
      Typeface.BOLD, Typeface.BOLD_ITALIC -> FontParams.Bold
      else -> FontParams.Normal
    }
  }

  object FontParams {
    const val Normal = "normal"
    const val Bold = "bold"
    const val Italic = "italic"
  }
}
