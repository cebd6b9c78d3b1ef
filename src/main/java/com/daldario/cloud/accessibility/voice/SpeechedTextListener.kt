package com.daldario.cloud.accessibility.voice

import com.daldario.cloud.core.utils.NRError

/**
 * Every callback has an empty default body, so implementers override only the ones they need.
 */
interface SpeechedTextListener {

    /**
     * Speech Recognition engine alerts that this engine is ready to start listening.
     */
    fun onReady() {
    }

    /**
     * Speech Recognition engine alerts that the user has finished spoken words.
     * May turn on the Endpointer.
     */
    fun onPrepared() {

    }

    /**
     * Speech Recognition alerts that speaking started.
     */
    fun onStart() {
    }

    /**
     * Partial results are the words that engine has already heard but not fully understood.
     */
    fun onPartialResults(text: String) {
    }

    /**
     * Final speech recognition results.
     */
    fun onResults(text: String) {
    }

    /**
     * Time window between pressing the microphone to as long as no results arrive from the SRE.
     */
    fun onActive() {
    }

    /**
     * Speech recognition was canceled.
     */
    fun onCancel() {
    }

    /**
     * Speech recognition was manually stopped.
     */
    fun onStop() {
    }

    fun onIdle() {
    }

    /**
     * Speech recognition emitted an error.
     */
    fun onError(error: NRError) {
    }

}
