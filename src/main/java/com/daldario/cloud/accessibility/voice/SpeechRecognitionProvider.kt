package com.daldario.cloud.accessibility.voice

import java.util.Locale

/**
 * A speech-to-text engine: it listens once per start and reports to its registered listener.
 */
interface SpeechRecognitionProvider {
    var partialResultsEnabled: Boolean
    var speechCompleteSilenceTimeout: Int?

    fun registerListener(speechedTextListener: SpeechedTextListener)

    fun start(language: Locale = Locale.getDefault())

    fun stop()

    fun cancel()

    fun release()

    fun enable(enable: Boolean)
}
