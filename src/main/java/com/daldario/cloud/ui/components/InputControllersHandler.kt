/*
 * Declares a chat input component with send and speech controls, whose UI config, send click
 * listener, speech listener, voice support and enabled flag are all settable, and whose state is
 * set through applyState.
 */
package com.daldario.cloud.ui.components

import android.view.View
import com.daldario.cloud.accessibility.voice.SpeechedTextListener
import com.daldario.cloud.integration.core.configuration.VoiceSupport

interface InputControllersHandler : ChatComponent<Unit> {
    var onStateChange: ((InputCmpState) -> InputCmpState)?

    fun setSpeechedTextListener(speechedTextListener: SpeechedTextListener)

    fun setUIConfig(config: SendUIConfig)
    fun setSendClickListener(clickListener: View.OnClickListener?)

    fun applyState(newState: InputCmpState, forceState: Boolean = false)

    fun canSupport(voiceSupport: VoiceSupport): Boolean
    var voiceSupport: VoiceSupport

    fun enableSpeech(enable: Boolean)
    fun isSpeechEnabled(): Boolean

    /**
     * Both hooks have empty default bodies, so an implementer overrides only the ones it reacts
     * to.
     */
    fun onReadoutEnd() {}
    fun onSpeechResultsExcepted() {}
    override fun pause()

    var isViewEnabled: Boolean
}
