package com.daldario.cloud.ui.components

import android.util.Log
import com.daldario.cloud.accessibility.voice.engines.textToSpeech.TTSController
import com.daldario.cloud.accessibility.voice.engines.textToSpeech.TTSEngine
import com.daldario.cloud.accessibility.voice.engines.textToSpeech.TTSServiceListener
import com.daldario.cloud.core.model.Parser
import com.daldario.cloud.core.utils.DispatchContinuation
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.Notifiable
import com.daldario.cloud.core.utils.Notification
import com.daldario.cloud.integration.bot.models.InputMethod
import com.daldario.cloud.ui.bot.ReadoutMessage
import java.util.Locale

private const val TAG = "TTSCmp"

/** Rewrites a read request before it is read, answering through the callback. */
typealias TTSReadAlterProvider = (ReadRequest, (ReadRequest) -> Unit) -> Unit

/**
 * Implement [TTSController] enabled UI component for handling Text To Speech.
 *
 * Feeds TTSController with UI components and data to generate the methods the interface provides.
 * Removes the responsibility from the instance using the [TTSCmp] to operate the TTSController directly.
 */
open class TTSCmp (private val ttsEngine: TTSController) : ChatComponent<TTSCmpData>, TTSController by ttsEngine, TTSServiceListener {

    /**
     * The [TTSCmp] holds the [TTSConfig] with the specifics used for the [TTSEngine]
     * To set a [TTSConfig] just assign it to the [TTSCmp] **config** property.
     *
     * A pre-existing [TTSConfig] can be used to be passed to the creation of the [TTSCmpData].
     * @see createTTSCmp
     */
    var config: TTSConfig? = null
        set(value) {
            // The field is stored first. A null config leaves the engine's current values
            // unchanged.
            field = value
            value?.let { config ->
                // will update the engine with each config value when config updates.
                ttsEngine.setSpeechRate(config.speechRate)
                ttsEngine.setPitch(config.pitch)
                ttsEngine.setLanguage(config.language)
                ttsEngine.setVolume(config.volume)
            }
        }

    private val readParser = TTSReadParser()

    /**
     * Sets, or clears with null, the ReadAlter handler of the TTSReadParser.
     *
     * The handler gets the ReadRequest and a respond callback. It may update the
     * ReadRequest.readoutResult and then has to pass the request to the respond callback.
     */
    fun setReadAlter(alter: ((ReadRequest, (ReadRequest) -> Unit) -> Unit)? = null) {
        readParser.readAlter = alter
    }

    override var noticeDispatcher: DispatchContinuation? = null

    override fun update(data: TTSCmpData) {
        // Keys are matched exactly and case matters: "language" is lower case, the others are
        // capitalized. Unknown keys and values of the wrong type are ignored.
        data.updateData?.let { update ->
            when (update.first) {
                TTSStopKey -> ttsEngine.stop()
                TTSParser -> {
                    // The engine always gets readParser, which wraps the passed Parser. A value
                    // that is not a Parser is passed on as null.
                    @Suppress("UNCHECKED_CAST")
                    readParser.parser = update.second as? Parser<Any, ReadoutMessage>
                    ttsEngine.setParser(readParser)
                }
                TTSActiveKey -> {
                    // The engine is active only if InputMethod.Voice.sameAs accepts the value.
                    ttsEngine.setActive(InputMethod.Voice.sameAs(update.second))
                }
                "Rate" -> {
                    (update.second as? Float)?.let { rate ->
                        ttsEngine.setSpeechRate(rate)
                    }
                }
                "Pitch" -> {
                    (update.second as? Float)?.let { pitch ->
                        ttsEngine.setPitch(pitch)
                    }
                }
                "Volume" -> {
                    (update.second as? Float)?.let { volume ->
                        ttsEngine.setVolume(volume)
                    }
                }
                "language" -> {
                    (update.second as? Locale)?.let { language ->
                        ttsEngine.setLanguage(language)
                    }
                }
                else -> {}
            }
        }
        // Runs on every update, even when updateData is null.
        ttsEngine.setServiceListener(this) // Controlling TTS messages.
    }

    override fun clear() {
        // Playback stops before the engine is cleared. The dispatcher is unregistered and then
        // nulled, so later engine callbacks notify no one.
        stop()
        ttsEngine.clear()
        readParser.release()
        // Detaches the prop listener so config changes no longer reach this component.
        config?.onPropChanged = null
        noticeDispatcher?.unregister(getNotifier())
        noticeDispatcher = null
    }

    override fun pause() {
        // Stops playback only. The active state and config are kept.
        super.pause()
        ttsEngine.stop()
    }

    // region TTSService implementation
    // onRead events will pass notices to be broadcast to other UI components.
    override fun onStart() {
        Log.d(TAG, "Got read onStart event passing ReadoutStart notification")
        noticeDispatcher?.notify(Notification("readout_start"))
    }

    override fun onEnd(hasFinished: Boolean) {
        Log.d(TAG, "Got read onEnd event, did finish = $hasFinished, passing ReadoutEnd notification")
        noticeDispatcher?.notify(Notification("readout_end"))
    }

    override fun onError(error: NRError) {
        Log.e(TAG, "Got read onError event, $error\npassing ReadoutEnd notification")
        // Errors also send readout_end, so listeners waiting for the end of a readout are still
        // released.
        noticeDispatcher?.notify(Notification("readout_end")) // triggered to broadcast end message
    }

    private val notifiable = object : Notifiable {
        // These names must match the when branches in onNotify. A listed name with no branch is
        // received but does nothing.
        override fun notifications(): ArrayList<String> =
            arrayListOf("readout_stop_request",
                "on_chat_end",
                "voice_stop_request") // stop request.
        override fun onNotify(notification: Notification, dispatcher: DispatchContinuation) {
            Log.v(TAG, "onNotify: ${notification.notification}")
            when (notification.notification) {
                "voice_stop_request", "on_chat_end", "readout_stop_request" -> {
                    // All three notices are handled alike. Pending parser work is cancelled, then
                    // the engine is deactivated.
                    readParser.cancel()
                    ttsEngine.setActive(false)
                }
            }
        }
    }

    override fun getNotifier(): Notifiable? = notifiable

    // endregion

    /**
     * Static member to house methods meant to be generic and shared between different configurations
     * implementations
     */
    companion object {
        const val AlterWaitTimeout: Long = 20000
        const val TTSParser = "parser"
        const val TTSStopKey = "Stop"
        const val TTSActiveKey = "Active"

        /**
         * Creates a TTSCmp over the TTSCmpData's TTSEngine, or returns null when no engine is available.
         *
         * Once ready, the component applies the TTSCmpData's TTSConfig and follows its property changes.
         * Optionally a ttsReadAlterProvider can be passed to alter the read requests,
         * and onClear is invoked after the component was cleared.
         */
        fun createTTSCmp(ttsCmpData: TTSCmpData, ttsReadAlterProvider: TTSReadAlterProvider? = null, onClear: (()-> Unit)? = null): TTSCmp? {
            // Returns null when the data carries no engine.
            return ttsCmpData.engine?.let { engine ->
                val initConfig = ttsCmpData.ttsConfig
                return object : TTSCmp(engine) {
                    override fun onReady() {
                        // The listener is registered before config is set. The setter pushes every
                        // value once, and later changes arrive as (prop, value) pairs through
                        // update(), so prop names must match its keys.
                        initConfig.onPropChanged = { prop, value ->
                            // TTS props changed: update the TTS engine with the new prop,
                            // this closes the loop with the TTSConfig.
                            value?.let { update(TTSCmpData(Pair(prop, it))) }
                        }
                        config = initConfig
                    }

                    override fun clear() {
                        super.clear()
                        // Runs only after the component is fully cleared.
                        onClear?.invoke()
                    }
                }.apply {
                    // Without a provider, setReadAlter is not called and the parser's alter is
                    // left as it is.
                    ttsReadAlterProvider?.let {
                        setReadAlter(ttsReadAlterProvider)
                    }
                }
            }
        }
    }

}
