/*
 * Wires a speech engine, a listener and an optional action view into one recognition session.
 * Callers configure a Builder through the create lambda. If no engine or listener is set, build
 * supplies a SpeechToText engine and a listener that writes final text to the output view. build
 * then registers the listener with the engine and constructs the object. Construction records the
 * RECORD_AUDIO permission status and makes each click on the action view start the engine.
 */
package com.daldario.cloud.accessibility.voice

import android.Manifest
import android.content.Context
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.daldario.cloud.accessibility.voice.engines.SpeechToText

class VoiceRecognition private constructor(
    context: Context,
    var speechAdminister: SpeechRecognitionProvider? = null,
    var speechListener: SpeechedTextListener? = null,
    var actionView: View? = null,
    var outputView: TextView? = null
) {

    companion object {
        fun isSpeechAvailable(context: Context) = SpeechRecognizer.isRecognitionAvailable(context)

        fun create(
            context: Context,
            init: Builder.() -> Unit
        ) = Builder(init).build(context)
    }

    /**
     * Holds the ContextCompat result, PERMISSION_GRANTED or PERMISSION_DENIED; the starting -1 is
     * overwritten in init.
     */
    internal var permissionStatus = -1

    init {
        permissionStatus = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
        actionView?.setOnClickListener {
            speechAdminister?.start()
        }
    }

    /**
     * The engine is released first and the references are cleared afterwards, so later safe calls
     * through them do nothing.
     */
    fun release() {
        speechAdminister?.release()
        speechAdminister = null
        speechListener = null
        actionView = null
        outputView = null
    }

    class Builder(init: Builder.() -> Unit) {
        private var speechRecognizer: SpeechRecognitionProvider? = null
        private var speechListener: SpeechedTextListener? = null
        private var actionView: View? = null
        private var outputView: TextView? = null

        init {
            // Runs the create lambda on this Builder, so its setters fill the fields before build
            // is called.
            init()
        }

        fun speechAdminister(init: Builder.() -> SpeechRecognitionProvider?): Builder = apply {
            speechRecognizer = init()
        }

        fun speechAdminister(provider: SpeechRecognitionProvider): Builder = apply {
            speechRecognizer = provider
        }

        fun speechListener(listener: SpeechedTextListener): Builder = apply {
            speechListener = listener
        }

        fun speechListener(init: Builder.() -> SpeechedTextListener): Builder = apply {
            speechListener = init()
        }

        fun bindActionView(init: Builder.() -> View): Builder = apply {
            actionView = init()
        }

        fun bindOutputView(init: Builder.() -> TextView?): Builder = apply {
            outputView = init()
        }

        fun build(context: Context) : VoiceRecognition {
            speechRecognizer = speechRecognizer ?: SpeechToText(context)
            // This default reads the Builder's outputView, not the instance's, so
            // VoiceRecognition.release does not clear it.
            speechListener = speechListener ?: object : SpeechedTextListener {
                override fun onResults(text: String) {
                    outputView?.text = text
                }
            }
            speechRecognizer?.registerListener(speechListener!!)
            return VoiceRecognition(context, speechRecognizer, speechListener, actionView, outputView)
        }

    }
}
