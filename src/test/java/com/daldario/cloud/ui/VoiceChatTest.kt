/*
 * Drives speech input and read-out in a bot chat shown inside the host activity, against a local
 * bot server started for each test. setUp makes a microphone and a recognition service visible to
 * the package manager, then installs a handler factory that builds bot UI handlers for bot
 * accounts. open loads the chat, adds its fragment and waits for the first rows. Every
 * asynchronous step is awaited by polling: idle the main looper, sleep, and fail after ten
 * seconds. tearDown finishes the host before it stops the server.
 */
package com.daldario.cloud.ui

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.recyclerview.widget.RecyclerView
import com.daldario.cloud.core.utils.Event
import com.daldario.cloud.core.utils.EventListener
import com.daldario.cloud.core.utils.Notification
import com.daldario.cloud.integration.bot.BotAccount
import com.daldario.cloud.integration.bot.BotEngine
import com.daldario.cloud.integration.core.ErrorEvent
import com.daldario.cloud.integration.utils.ChatEngineFactory
import com.daldario.cloud.ui.bot.BotChatUIHandler
import com.daldario.cloud.ui.fragments.ChatFragment
import com.daldario.cloud.ui.structure.controller.ChatController
import com.daldario.cloud.ui.structure.handlers.HandlerFactory
import com.daldario.cloud.ui.utils.PermissionActionEvent
import com.daldario.cloud.ui.views.ChatInputView
import com.galdedex.dx.react.modules.daldarioCloud.DaldarioCloudActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import stubs.bot.BotServer

/**
 * Voice in a bot chat on screen, against the local bot server, whose chat settings enable voice;
 * Robolectric's speech recognizer and text to speech stand for the device's.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VoiceChatTest {
    /**
     * Started at construction, so each test instance has its own server; tearDown shuts it down.
     */
    private val server = BotServer().start()
    /**
     * Every event the chat reports to its host listener, in order; tests search it for permission
     * requests and errors.
     */
    private val events = mutableListOf<Event>()
    private lateinit var fragment: ChatFragment
    private lateinit var input: ChatInputView

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Declares a microphone feature and registers a service that answers the recognition
        // interface, so the speech recognizer counts as available.
        shadowOf(app.packageManager).apply {
            setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
            val recognizer = ComponentName(app, "Recognizer")
            addServiceIfNotPresent(recognizer)
            addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        // The factory gives null for any account that is not a BotAccount; for a bot account it
        // wraps a newly created BotEngine.
        ChatController.handlerFactory = HandlerFactory { context, account ->
            (account as? BotAccount)?.let { BotChatUIHandler(context, ChatEngineFactory.Default().create(context, BotEngine::class.java)) }
        }
    }

    /** Opens the chat; the welcome and its popular questions are shown before a question is asked. */
    private fun open() {
        val activity = host.setup().get()
        val listener = object : EventListener {
            override fun handleEvent(name: String, event: Event) {
                events.add(event)
            }
        }
        // Points the bot account at the local server's url.
        val account = BotAccount("key").apply { domain = server.url; account = "acme"; knowledgeBase = "support" }
        fragment = ChatController.load(activity, account, listener).fragment as ChatFragment
        // commitNow attaches the fragment synchronously, so its view exists for the lookups that
        // follow.
        activity.supportFragmentManager.beginTransaction().add(com.galdedex.dx.R.id.chat_container, fragment).commitNow()
        input = fragment.requireView().findViewById(R.id.chat_input)!!
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.chat_list)!!
        // Two rows means the welcome and its popular questions have arrived.
        await { list.adapter!!.itemCount >= 2 }
    }

    /** Opens the chat with the microphone's permission granted, so speech input is there at once. */
    private fun openWithMicrophone() {
        // The permission is granted before open, so the chat finds it already in place.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        open()
        // The speech view is added to the send button asynchronously, so the test waits until it
        // exists.
        await { input.binding.chatSend.speecherView != null }
    }

    /** The screen's host, finished after the test so its chat stops. */
    private val host = Robolectric.buildActivity(DaldarioCloudActivity::class.java)

    @After
    fun tearDown() {
        // Finishing the host stops the chat engine from reconnecting before the server goes down.
        host.finishHost()
        server.shutdown()
    }

    /**
     * Checks the condition first, so a condition that already holds returns without idling.
     * Otherwise it sleeps 10 ms, runs the posted main-looper tasks, and fails once 10 000 ms have
     * passed.
     */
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

    /**
     * The shadow of the most recently created recognizer; it is read again on every use so it
     * follows whichever recognizer was created last.
     */
    private val recognizer get() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    /** Asks [question] aloud. */
    private fun ask(question: String) {
        speak()
        // Delivers the question as the recognizer's only result, as if it had been heard.
        recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(question)) })
    }

    /** All that was read out; the welcome, shown before any question was spoken, is not. */
    private fun spoken() = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList }

    @Test
    fun spokenQuestionIsSentAndItsAnswerReadOut() {
        openWithMicrophone()
        // With the permission granted beforehand, the chat never asks the host for it.
        assertTrue(events.none { it is PermissionActionEvent })
        ask("When are you open?")
        // The recognizer must be asked for the device's default locale, given as a language tag.
        assertEquals(Locale.getDefault().toLanguageTag(), recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // The answer must be the only text read out; the welcome came before any speech and is not
        // read.
        await { spoken() == listOf("We are open Monday to Friday, 9:00 to 17:00.") }
    }

    @Test
    fun readOutStopsOnRequest() {
        openWithMicrophone()
        ask("When are you open?")
        await { spoken() == listOf("We are open Monday to Friday, 9:00 to 17:00.") }

        // A notification with this name asks the fragment to stop reading; the text-to-speech
        // instance must report stopped right after.
        fragment.notify(Notification("readout_stop_request"))
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped)
    }

    @Test
    fun recognitionErrorIsReportedAndTheNextTapListensAgain() {
        openWithMicrophone()
        speak()
        // ERROR_NO_MATCH must reach the host as exactly one ErrorEvent with the code
        // VOICE_ERROR_NO_RESULTS.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals("VOICE_ERROR_NO_RESULTS", events.filterIsInstance<ErrorEvent>().single().code)

        val first = recognizer.lastRecognizerIntent
        speak()
        // An identity comparison: a new intent shows the recognizer was started again after the
        // error.
        assertTrue(first !== recognizer.lastRecognizerIntent)
    }

    @Test
    fun speechInputWithoutThePermissionAsksTheHostWhoseYesBringsTheMicrophone() {
        open()
        // Without the permission, opening the chat makes it send the host a PermissionActionEvent
        // asking to record audio.
        await { events.any { it is PermissionActionEvent } }
        val asked = events.filterIsInstance<PermissionActionEvent>().single()
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.task.permission)
        // Until the host answers, no speech view is shown.
        assertNull(input.binding.chatSend.speecherView)
        // Calling the callback with true stands for the user's yes; the speech view must then
        // appear.
        asked.callback!!(true)
        await { input.binding.chatSend.speecherView != null }
    }
}
