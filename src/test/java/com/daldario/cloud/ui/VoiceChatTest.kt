package com.daldario.cloud.ui

import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.recyclerview.widget.RecyclerView
import com.daldario.cloud.accessibility.voice.engines.textToSpeech.TTSEngine
import com.daldario.cloud.core.utils.Notification
import com.daldario.cloud.core.utils.Event
import com.daldario.cloud.core.utils.EventListener
import com.daldario.cloud.core.utils.network.LocalHost
import com.daldario.cloud.integration.async.AsyncAccount
import com.daldario.cloud.integration.async.AsyncEngine
import com.daldario.cloud.integration.bot.models.InputMethod
import com.daldario.cloud.integration.core.ErrorEvent
import com.daldario.cloud.integration.core.configuration.VoiceSettings
import com.daldario.cloud.integration.core.configuration.VoiceSupport
import com.daldario.cloud.integration.utils.ChatEngineFactory
import com.daldario.cloud.ui.async.AsyncChatUIHandler
import com.daldario.cloud.ui.bot.ChatTTSParser
import com.daldario.cloud.ui.components.TTSCmpData
import com.daldario.cloud.ui.fragments.ChatFragment
import com.daldario.cloud.ui.structure.controller.ChatController
import com.daldario.cloud.ui.structure.handlers.HandlerFactory
import com.daldario.cloud.ui.views.ChatInputView
import com.galdedex.dx.react.modules.daldarioCloud.DaldarioCloudActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale
import stubs.async.AsyncChatServer

/**
 * Voice in an async chat on screen, against the local async chat server; Robolectric's speech
 * recognizer and text to speech stand for the device's.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VoiceChatTest {
    private val server = AsyncChatServer(agentName = "Alex").start()
    private val events = mutableListOf<Event>()
    private lateinit var fragment: ChatFragment
    private lateinit var input: ChatInputView

    @Before
    fun openChatWithVoice() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).apply {
            setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
            val recognizer = ComponentName(app, "Recognizer")
            addServiceIfNotPresent(recognizer)
            addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        LocalHost.baseUrl = server.baseUrl
        ChatController.handlerFactory = HandlerFactory { context, account ->
            (account as? AsyncAccount)?.let {
                AsyncChatUIHandler(context, ChatEngineFactory.Default().create(context, AsyncEngine::class.java)).apply {
                    configurationRepository.chatSettings.voiceSettings = VoiceSettings(VoiceSupport.HandsFree)
                }
            }
        }
        val activity = host.setup().get()
        val listener = object : EventListener {
            override fun handleEvent(name: String, event: Event) {
                events.add(event)
            }
        }
        fragment = ChatController.load(activity, AsyncAccount("async:app1:123:dev:secret"), listener).fragment as ChatFragment
        activity.supportFragmentManager.beginTransaction().add(com.galdedex.dx.R.id.chat_container, fragment).commitNow()
        input = fragment.requireView().findViewById(R.id.chat_input)!!
        await { input.binding.chatSend.speecherView != null }
    }

    /** The screen's host, finished after the test so its chat's engine stops reconnecting. */
    private val host = Robolectric.buildActivity(DaldarioCloudActivity::class.java)

    @After
    fun tearDown() {
        host.get().finish()
        host.destroy()
        LocalHost.baseUrl = null
        server.shutdown()
    }

    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Taps the speech button; the recognizer then listens. */
    private fun speak() = input.binding.chatSend.speecherView!!.performClick()

    private val recognizer get() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    @Test
    fun spokenQuestionIsSentAndItsAnswerReadOut() {
        val chat = server.await("start-chat")
        readOut()
        speak()
        assertEquals(Locale.getDefault().toLanguageTag(), recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Where is my order?")) })
        await { chat.visitorTexts == listOf("Where is my order?") }

        server.agentSays(chat.senderId, "It ships <b>tomorrow</b>.")
        await { spoken() == "It ships tomorrow." }
    }

    /** The read-out, as a voice-to-voice chat's handler gives it to the screen. */
    private fun readOut() {
        fragment.updateCmp("VoiceConversation", TTSCmpData(TTSEngine(fragment.requireContext())).apply { updateData = "parser" to ChatTTSParser(fragment.requireContext()) })
        fragment.updateCmp("VoiceConversation", TTSCmpData().apply { updateData = "Active" to InputMethod.Voice })
    }

    private fun spoken() = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).lastSpokenText }

    @Test
    fun readOutStopsOnRequest() {
        val chat = server.await("start-chat")
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.chat_list)!!
        readOut()
        server.agentSays(chat.senderId, "First answer")
        await { spoken() == "First answer" }

        fragment.notify(Notification("readout_stop_request"))
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped)
        val rows = list.adapter!!.itemCount
        server.agentSays(chat.senderId, "Second answer")
        await { list.adapter!!.itemCount > rows }
        assertEquals("First answer", spoken())
    }

    @Test
    fun recognitionErrorIsReportedAndTheNextTapListensAgain() {
        speak()
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals("VOICE_ERROR_NO_RESULTS", events.filterIsInstance<ErrorEvent>().single().code)

        val first = recognizer.lastRecognizerIntent
        speak()
        assertTrue(first !== recognizer.lastRecognizerIntent)
    }
}
