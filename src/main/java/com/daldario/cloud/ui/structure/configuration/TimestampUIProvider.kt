package com.daldario.cloud.ui.structure.configuration

import android.content.Context
import androidx.core.content.ContextCompat
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.views.adapters.BubbleContentUIAdapter

/**
 * The style of the messages' times, shared by the incoming and outgoing bubbles.
 */
class TimestampUIProvider(context: Context) : UIProvider<Unit, Unit, Unit>() {
    override var overrideFactory: Unit = Unit

    val uiConfig = TimestampUIConfig(context)

    class TimestampUIConfig(context: Context) {
        var style = TimestampStyle(
            styleConfig = StyleConfig(12, ContextCompat.getColor(context, R.color.timestamp_text))
        )
    }
}

/** Gives the bubble the chat's timestamp style. */
internal fun BubbleContentUIAdapter.setDefaults(timestampUIProvider: TimestampUIProvider): BubbleContentUIAdapter = apply {
    setTimestampStyle(timestampUIProvider.uiConfig.style)
}
