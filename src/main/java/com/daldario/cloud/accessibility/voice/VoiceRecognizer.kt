package com.daldario.cloud.accessibility.voice

import android.content.Context
import android.view.View

/**
 * The base of the speech engines: the context they run in and the view that starts them.
 */
abstract class VoiceRecognizer(protected val context: Context) {
    var actionView: View? = null
}
