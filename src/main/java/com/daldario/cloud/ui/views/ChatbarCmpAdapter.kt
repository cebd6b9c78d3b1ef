package com.daldario.cloud.ui.views

import android.graphics.drawable.Drawable
import com.daldario.cloud.ui.components.ChatbarUnitConfig

/**
 * The chat bar's look: its background, padding, gravity and elevation, the agent's part and the
 * end-chat action's, and the transcript action's image.
 */
interface ChatbarCmpAdapter {
    fun setBackground(background: Drawable?)

    fun configAgentCmp(config: ChatbarUnitConfig)

    fun configEndCmp(config: ChatbarUnitConfig)

    fun setUserTranscriptImage(image: Drawable?)

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int)

    fun gravity(gravity: Int)

    fun setCmpElevation(elevation: Float)
}
