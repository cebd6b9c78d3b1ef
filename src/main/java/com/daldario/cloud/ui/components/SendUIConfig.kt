/*
 * Holds the send control's images, text style and strings, each loaded from resources through the
 * given Context at construction and replaceable afterwards; the Context itself is not stored, and
 * the nested SpeecherUIConfig does the same for the speech controls.
 */
package com.daldario.cloud.ui.components

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.structure.configuration.StyleConfig

class SendUIConfig(context: Context) {
    var speecherUIConfig = SpeecherUIConfig(context)

    var sendImage: Drawable? = ContextCompat.getDrawable(context, R.drawable.send_selector)
    var keyboardImage: Drawable? = ContextCompat.getDrawable(context, R.drawable.keyboard)
    var textStyle: StyleConfig? = StyleConfig(textColor = ContextCompat.getColor(context, R.color.send_text))
    /**
     * altHint and sendText both start from the same send string resource.
     */
    var altHint: String? = context.getString(R.string.send)
    var sendText: String? = context.getString(R.string.send)
    var sendContentDescription: String? = context.getString(R.string.send_cd)

    class SpeecherUIConfig(context: Context) {
        // The only image left null by default, with no resource loaded for it.
        var holdImage: Drawable? = null
        var speakerImage: Drawable? = ContextCompat.getDrawable(context, R.drawable.speaker_on)
        var micImage: Drawable? = ContextCompat.getDrawable(context, R.drawable.speech_mic_selector)
        var speechContentDescription: String = context.getString(R.string.speech_cd)
    }
}
