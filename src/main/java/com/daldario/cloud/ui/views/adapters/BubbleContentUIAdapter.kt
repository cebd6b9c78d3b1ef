package com.daldario.cloud.ui.views.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import com.daldario.cloud.ui.structure.configuration.StyleConfig
import com.daldario.cloud.ui.structure.configuration.TimestampStyle
import com.daldario.cloud.ui.views.StatusIconConfig

/**
 * The look of a message bubble, as the customisation providers set it: margins and paddings in
 * pixels, alignments as Gravity values.
 */
interface BubbleContentUIAdapter {
    val uiContext: Context
    var uiBackground: Drawable?

    /** Whether the text can be selected. */
    var adaptSelectableText: Boolean

    fun setDefaultStyle(styleConfig: StyleConfig, timestampStyle: TimestampStyle)
    fun setTextStyle(styleConfig: StyleConfig)
    fun setTimestampStyle(timestampStyle: TimestampStyle)
    fun enableTimestampView(enable: Boolean)
    fun setMargins(left: Int, top: Int, right: Int, bottom: Int)
    fun setComponentAlignment(alignment: Int)
    fun setBubblePadding(left: Int, top: Int, right: Int, bottom: Int)
    fun setTextPadding(left: Int, top: Int, right: Int, bottom: Int)
    fun setTextMargins(left: Int, top: Int, right: Int, bottom: Int)
    fun setTextAlignment(hAlignment: Int, vAlignment: Int)
}

/**
 * A bubble with a status bar (time and delivery status) and an avatar.
 */
interface ExtendedBubbleContentUIAdapter : BubbleContentUIAdapter {
    fun setStatusViewTextStyle(statusStyle: StyleConfig)
    fun setStatusMargins(left: Int, top: Int, right: Int, bottom: Int)
    fun enableStatusView(enable: Boolean)
    fun setAvatar(avatar: Drawable?)
    fun setAvatarMargins(left: Int, top: Int, right: Int, bottom: Int)
    fun setStatusbarAlignment(alignment: Int)
    fun setStatusbarComponentsAlignment(alignment: Int)
    fun setStatusIconConfig(statusIcon: StatusIconConfig?)

    /** The icons from a style resource. */
    fun setStatusIconConfig(styleIdRes: Int)
    fun enableStatusbar(enable: Boolean)
}

/**
 * A bubble whose long texts are shortened, with a link to read the rest.
 */
interface ReadmoreAdapter {
    fun setReadmoreStyle(styleConfig: StyleConfig) {}
}
