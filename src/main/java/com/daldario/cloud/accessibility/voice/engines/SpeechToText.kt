/*
 * Wraps the platform SpeechRecognizer as a VoiceRecognizer and forwards its callbacks to one
 * SpeechedTextListener. The constructor checks device support and, only if supported, creates the
 * recognizer and attaches the callback object. start builds the recognition intent, cancels any
 * running session, begins listening and arms a 6-second timeout coroutine on the main scope.
 * Recognizer callbacks disarm that timeout, pass the first result string on, and map platform
 * error codes to RecognitionErrorCodes. stop, cancel and release end a session; release also
 * cancels the scope and destroys the recognizer, so the instance should not be started again.
 */
package com.daldario.cloud.accessibility.voice.engines

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import android.view.View
import com.daldario.cloud.accessibility.voice.RecognitionErrorCodes
import com.daldario.cloud.accessibility.voice.SpeechRecognitionProvider
import com.daldario.cloud.accessibility.voice.SpeechedTextListener
import com.daldario.cloud.accessibility.voice.VoiceRecognizer
import com.daldario.cloud.accessibility.voice.VoiceRecognizerSpace
import com.daldario.cloud.core.utils.NRError
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Up to three candidates are requested, but the result callbacks forward only the first one.
 */
private const val EXTRA_MAX_RESULTS = 3

class SpeechToText(context: Context): VoiceRecognizer(context), SpeechRecognitionProvider {
    /**
     * Holds only the silence-timeout coroutine; cancelTimeout cancels its children and leaves it
     * usable, while release cancels the scope itself.
     */
    val coroutineScope = MainScope()

    /**
     * Computed once; when false, speechRecognizer stays null, so every later recognizer call is a
     * no-op.
     */
    private val isSupported = isSpeechToTextAvailable(context)
    private var speechRecognizer: SpeechRecognizer? = null

    override var partialResultsEnabled: Boolean = false
    /**
     * When non-null, passed to the recognizer as a silence length in milliseconds.
     */
    override var speechCompleteSilenceTimeout: Int? = null

    /**
     * Binds a view that starts speech recognition when clicked
     * @param view : the view that should start listening on click
     */
    fun bindActionView(view: View) = apply {
        actionView = view
        // Replaces any click listener already set on the view.
        actionView?.setOnClickListener { this.start() }
    }

    // Recognition service availability is checked only up to Android 9; a microphone is always required
    private fun isSpeechToTextAvailable(context: Context): Boolean {
        return (if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
            SpeechRecognizer.isRecognitionAvailable(context)
        else true)
                && context.packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)
    }

    /**
     * Set by start and cleared by stop, cancel, release and the timeout; stop calls stopListening
     * only while it is true.
     */
    private var listeningStarted = false
    private val recognitionListener = object : RecognitionListener {

        override fun onPartialResults(partialResults: Bundle?) {
            Log.d(VoiceRecognizerSpace.VoiceRecognizerTag,"onPartialResults")
            // Any callback that disarms the timeout leaves none running, so the timeout only
            // covers the gap before the recognizer first responds.
            cancelTimeout()
            partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.takeIf { it.isNotEmpty() }?.let {
                Log.d(VoiceRecognizerSpace.VoiceRecognizerTag,"got partial results: ${it[0]}")
                speechListener?.onPartialResults(it[0])
            }
        }

        override fun onResults(results: Bundle?) {
            cancelTimeout()
            Log.d(VoiceRecognizerSpace.VoiceRecognizerTag,"onResults: $results")
            results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.takeIf { it.isNotEmpty() }?.let {
                Log.d(VoiceRecognizerSpace.VoiceRecognizerTag,"got results: ${it[0]}")
                speechListener?.onResults(it[0])
                // Returns early so the no-match fallback below runs only for a missing bundle or
                // an empty list.
                return
            }
            // Goes through the same mapping as platform errors and surfaces as ERROR_NO_RESULTS.
            onError(SpeechRecognizer.ERROR_NO_MATCH)
        }

        override fun onReadyForSpeech(params: Bundle?) {
            cancelTimeout()
            Log.i(VoiceRecognizerSpace.VoiceRecognizerTag, "onReadyForSpeech: ready for recoding, user can start talking")
            speechListener?.onPrepared()
        }

        override fun onEvent(eventType: Int, params: Bundle?) {
            Log.v(VoiceRecognizerSpace.VoiceRecognizerTag,"onEvent")
        }

        override fun onBeginningOfSpeech() {
            speechListener?.onActive()
        }

        override fun onEndOfSpeech() {
            speechListener?.onIdle()
        }

        override fun onError(error: Int) {
            cancelTimeout()
            // For example, ERROR_NETWORK_TIMEOUT becomes ERROR_NETWORK, and any code not listed
            // becomes ERROR_GENERAL.
            val errorMsg = when (error) {
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
                SpeechRecognizer.ERROR_NO_MATCH -> RecognitionErrorCodes.ERROR_NO_RESULTS
                SpeechRecognizer.ERROR_NETWORK,
                SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
                SpeechRecognizer.ERROR_SERVER -> RecognitionErrorCodes.ERROR_NETWORK
                SpeechRecognizer.ERROR_AUDIO,
                SpeechRecognizer.ERROR_CLIENT -> RecognitionErrorCodes.ERROR_RECORDING
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> {
                    // Cancels the current session so that a later start is not refused again.
                    speechRecognizer?.cancel()
                    RecognitionErrorCodes.ERROR_RECOGNIZER_BUSY
                }
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> RecognitionErrorCodes.ERROR_PERMISSIONS
                else -> RecognitionErrorCodes.ERROR_GENERAL
            }
            // The mapped code is passed in both the code and message positions.
            speechListener?.onError(NRError(errorMsg, null, errorMsg, null))
        }
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onRmsChanged(rmsdB: Float) {}
    }

    init {
        if (isSupported) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context)
            speechRecognizer?.setRecognitionListener(recognitionListener)
        }
    }

    override fun registerListener(speechedTextListener: SpeechedTextListener) {
        this.speechListener = speechedTextListener
        if (!isSupported) {
            // Reported at registration because start on an unsupported device does nothing
            // visible.
            speechedTextListener.onError(NRError(VoiceRecognizerSpace.VOICE_RECOGNITION_NOT_AVAILABLE, "Speech to text is not available on your device"))
        }
    }

    override fun start(language: Locale) {
        val speechRecognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, partialResultsEnabled)
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, EXTRA_MAX_RESULTS)
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language.toLanguageTag())
        speechCompleteSilenceTimeout?.let {
            speechRecognizerIntent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", it)
        }

        speechListener?.onStart()

        // Cancelling first discards a session that is still running, so the new intent starts
        // fresh.
        speechRecognizer?.cancel()

        speechRecognizer?.startListening(speechRecognizerIntent)
        // Arms the timeout only after startListening, so the 6000 ms count from the request.
        onListeningStart()
    }

    private fun onListeningStart() {
        listeningStarted = true
        setSpeechSilenceTimeout()
    }

    private fun onListeningEnd() {
        listeningStarted = false
        // Called even when no session was running, as from cancel or release, so listeners may
        // receive onStop more than once.
        speechListener?.onStop()
    }

    companion object {
        const val DelayTimeoutToError: Long = 6000
    }

    /**
     * An empty object (relying on the interface's default members) swallows any callbacks that
     * arrive before registerListener.
     */
    private var speechListener: SpeechedTextListener? = object : SpeechedTextListener {}

    private fun setSpeechSilenceTimeout() {
        cancelTimeout()
        // Example: if start runs at t=0 and no recognizer callback arrives by 6000 ms, the
        // listener gets ERROR_TIMEOUT, the session is cancelled and onStop follows.
        coroutineScope.launch {
            delay(DelayTimeoutToError)
            speechListener?.onError(NRError(RecognitionErrorCodes.ERROR_TIMEOUT, "recognizer failed to get voice input"))
            speechRecognizer?.cancel()
            onListeningEnd()
        }
    }

    override fun stop() {
        Log.v(VoiceRecognizerSpace.VoiceRecognizerTag, "stop: $speechRecognizer")
        cancelTimeout()
        if (listeningStarted) {
            // stopListening ends audio capture but can still let final results arrive afterwards,
            // while onStop fires at once.
            speechRecognizer?.stopListening()
            onListeningEnd()
        }
    }

    override fun cancel() {
        Log.v(VoiceRecognizerSpace.VoiceRecognizerTag,"cancel: $speechRecognizer")
        cancelTimeout()
        speechRecognizer?.cancel()
        onListeningEnd()
    }

    override fun release() {
        Log.v(VoiceRecognizerSpace.VoiceRecognizerTag,"release: $speechRecognizer")
        coroutineScope.cancel("Released")
        // Detaching the callback object first means no callbacks arrive during or after destroy.
        speechRecognizer?.setRecognitionListener(null)
        speechRecognizer?.destroy()
        onListeningEnd()
    }

    private fun cancelTimeout() {
        // Cancels only child coroutines, so the scope can launch the next timeout.
        coroutineScope.coroutineContext.cancelChildren(CancellationException("Timeout got canceled"))
    }

    override fun enable(enable: Boolean) {
        if (!enable)
            // Disabling cancels the session without disarming the timeout or calling onStop;
            // enabling does nothing.
            speechRecognizer?.cancel()
    }
}
