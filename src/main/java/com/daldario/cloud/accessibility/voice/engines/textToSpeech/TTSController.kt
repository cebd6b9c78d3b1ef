package com.daldario.cloud.accessibility.voice.engines.textToSpeech

import com.daldario.cloud.core.utils.NRError
import java.util.Locale

/**
 * Reads text aloud: the voice settings, the parser that turns chat data into text, and whether
 * reading is active.
 */
interface TTSController {
    fun setSpeechRate(rate: Float?)
    fun setPitch(pitch: Float?)
    fun setVolume(volume: Float?)
    fun setLanguage(language: Locale?)
    fun setParser(parser: AsyncParser)
    fun setActive(active: Boolean)
    fun setServiceListener(listener: TTSServiceListener)

    /** Reads the data aloud through the parser, while active. */
    fun read(data: Any)
    fun stop()
    fun clear()
}

/** The engine's events. */
interface TTSServiceListener {
    fun onStart()
    fun onEnd(hasFinished: Boolean)
    fun onError(error: NRError)
    fun onReady() {}
}

/** Turns data into the text to read, possibly later. */
interface AsyncParser {
    fun parse(data: Any, callback: (String) -> Unit)
}

/** The voice settings of an engine; null keeps the engine's own. */
interface TTSConfigProvider {
    var speechRate: Float?
    var pitch: Float?
    var volume: Float?
    var language: Locale?
}
