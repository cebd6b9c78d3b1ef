/*
 * Applies a speecher UI config to a SpeecherImageView, keeping the current image when the config
 * has none.
 */
@file:JvmName("SendViewKt")

package com.daldario.cloud.ui.views

import com.daldario.cloud.ui.components.SendUIConfig

fun SpeecherImageView.setUIConfig(uiConfig: SendUIConfig.SpeecherUIConfig?) {
    uiConfig?.apply {
        this.micImage?.let {
            setImageDrawable(it)
        }
        contentDescription = speechContentDescription
    }
}
