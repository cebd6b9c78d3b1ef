package com.daldario.cloud.ui.components

import com.daldario.cloud.ui.views.DrawableConfig

/** The look of one part of the chat bar: the padding of its drawable, and its text's gravity. */
class ChatbarUnitConfig {
    val drawableConfig = DrawableConfig()

    /** Null keeps the layout's gravity. */
    var gravity: Int? = null
        private set

    fun setGravity(gravity: Int) {
        this.gravity = gravity
    }
}
