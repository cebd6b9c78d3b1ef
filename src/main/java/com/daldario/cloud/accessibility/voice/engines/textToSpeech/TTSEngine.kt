/*
 * Wraps Android's TextToSpeech so that chat data is spoken only while the controller is active,
 * and turns the engine's callbacks into TTSServiceListener events. The engine starts up
 * asynchronously: its init callback sets ready, and setServiceListener replays onReady for a
 * listener that arrives after that. read hands the data to the AsyncParser, which may answer
 * later, and speaks the text with the stored volume. Clearing drops the listener and parser and
 * shuts the engine down; this instance never recreates it.
 */
package com.daldario.cloud.accessibility.voice.engines.textToSpeech

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.daldario.cloud.accessibility.voice.VoiceRecognizerSpace
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.SystemUtil
import java.util.Locale

/**
 * Android's TextToSpeech behind [TTSController]. The listener hears onReady once the engine is up,
 * also when it registers later.
 */
class TTSEngine(context: Context) : TTSController {
    private var listener: TTSServiceListener? = null
    private var parser: AsyncParser? = null
    private var active = false
    private var ready = false
    /**
     * Full volume until setVolume is called; it is sent with each utterance instead of being set
     * on the engine.
     */
    private var volume = 1f

    private val textToSpeech: TextToSpeech = TextToSpeech(context.applicationContext) { status ->
        ready = status == TextToSpeech.SUCCESS
        // Only a listener already registered hears this; a later one gets onReady from
        // setServiceListener.
        if (ready) listener?.onReady()
        else listener?.onError(NRError(VoiceRecognizerSpace.TEXT_TO_VOICE_NOT_AVAILABLE))
    }.apply {
        setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                listener?.onStart()
            }

            override fun onDone(utteranceId: String?) {
                listener?.onEnd(true)
            }

            // A stop, including a flush by the next utterance, reports onEnd(false), which tells
            // it apart from onDone.
            override fun onStop(utteranceId: String?, interrupted: Boolean) {
                listener?.onEnd(false)
            }

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) {
                listener?.onError(NRError(VoiceRecognizerSpace.TEXT_TO_VOICE_NOT_AVAILABLE))
            }
        })
    }

    /**
     * In each of these setters, null leaves the current engine setting unchanged.
     */
    override fun setSpeechRate(rate: Float?) {
        rate?.let { textToSpeech.setSpeechRate(it) }
    }

    override fun setPitch(pitch: Float?) {
        pitch?.let { textToSpeech.setPitch(it) }
    }

    override fun setVolume(volume: Float?) {
        volume?.let { this.volume = it }
    }

    override fun setLanguage(language: Locale?) {
        language?.let { textToSpeech.language = it }
    }

    override fun setParser(parser: AsyncParser) {
        this.parser = parser
    }

    override fun setActive(active: Boolean) {
        this.active = active
        // Going inactive also cuts off any utterance that is already playing.
        if (!active) stop()
    }

    override fun setServiceListener(listener: TTSServiceListener) {
        val isNew = this.listener !== listener
        this.listener = listener
        // Registering the same listener again does not repeat onReady.
        if (isNew && ready) listener.onReady()
    }

    override fun read(data: Any) {
        // active is checked here and again in the callback, because the parser may answer after
        // reading was turned off.
        if (!active) return
        parser?.parse(data) { text ->
            if (active && text.isNotBlank()) {
                val params = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume) }
                // QUEUE_FLUSH drops whatever is speaking or queued, so only the newest text is
                // heard.
                textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params, SystemUtil.generateUniqueId())
            }
        }
    }

    override fun stop() {
        textToSpeech.stop()
    }

    override fun clear() {
        listener = null
        parser = null
        textToSpeech.shutdown()
    }
}
