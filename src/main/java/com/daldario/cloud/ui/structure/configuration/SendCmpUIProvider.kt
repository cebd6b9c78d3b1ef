package com.daldario.cloud.ui.structure.configuration

import android.content.Context
import com.daldario.cloud.ui.components.SendUIConfig

/** The send button's look: the [SendUIConfig] that the input bar's send button applies. */
class SendCmpUIProvider(context: Context) {
    private val uiConfig = SendUIConfig(context)

    fun getUiConfig(): SendUIConfig = uiConfig
}
