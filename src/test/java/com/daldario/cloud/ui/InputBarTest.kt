/*
 * Checks the chat input bar's send rules and the attributes of its buttons on views built
 * directly, with no activity or chat behind them. The runner makes a new class instance for each
 * test, so each test gets a fresh bar and an empty sent list. Calling update with a ChatInputData
 * wires in the onSend callback, whose texts land in that list. The send button is looked up
 * through the binding on every use.
 */
package com.daldario.cloud.ui

import android.app.Application
import android.view.ContextThemeWrapper
import android.view.View
import com.daldario.cloud.ui.views.ChatInputView
import com.daldario.cloud.ui.views.SendView
import com.daldario.cloud.ui.views.StatefulSpeecherView
import com.daldario.cloud.ui.views.autocomplete.ChatInputData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The input bar's rules: only a text with more than blanks is sent, and only while input is enabled;
 * a send button given a text and no icon shows the text; a speech view keeps the id its layout gives.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InputBarTest {
    /**
     * Collects, in order, every text the bar hands to onSend; tests compare it with the list they
     * expect.
     */
    private val sent = mutableListOf<String>()
    /**
     * The app context is wrapped in an AppCompat light theme so that the bar's AppCompat views can
     * inflate.
     */
    private val bar = ChatInputView(ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat_Light))
    private val send get() = bar.binding.chatSend.altSend

    private fun type(text: String) = bar.binding.chatInputText.setText(text)

    @Test
    fun blankTextIsNotSent() {
        // Blank text keeps the send button hidden. After a real text is sent, the test expects it
        // trimmed ("  hello " becomes "hello") and the field cleared.
        bar.update(ChatInputData().apply { onSend = { sent.add(it.toString()) } })
        assertEquals(View.GONE, send.visibility)
        type("   ")
        send.performClick()
        assertEquals(emptyList<String>(), sent)
        assertEquals(View.GONE, send.visibility)

        type("  hello ")
        assertEquals(View.VISIBLE, send.visibility)
        send.performClick()
        assertEquals(listOf("hello"), sent)
        assertEquals("", bar.binding.chatInputText.text.toString())
    }

    @Test
    fun disabledInputSendsNothing() {
        // With input disabled, the field itself turns disabled and a click on send adds nothing to
        // the list.
        bar.update(ChatInputData().apply { inputEnabled = false; onSend = { sent.add(it.toString()) } })
        type("hello")
        send.performClick()
        assertEquals(emptyList<String>(), sent)
        assertEquals(false, bar.binding.chatInputText.isEnabled)
    }

    @Test
    fun aSendButtonGivenTextAndNoIconShowsItsText() {
        // The send text is given as a string resource reference, which the view resolves to the
        // text it shows.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.sendText, "@string/send_cd").build()
        assertEquals("Send the message", SendView(bar.context, attrs).altSend.text.toString())
    }

    @Test
    fun aSpeechViewKeepsTheIdItsLayoutGivesAndTheBarsOwnLeavesItToTheBar() {
        val withId = Robolectric.buildAttributeSet().addAttribute(android.R.attr.id, "@+id/chat_send").build()
        assertEquals(R.id.chat_send, StatefulSpeecherView(bar.context, withId).id)
        val send = SendView(bar.context, withId).apply { enableSpeech(true) }
        // With speech enabled, the outer send view keeps the id from its attributes while its
        // inner speech view gets NO_ID, so the id stays on the send view alone.
        assertEquals(R.id.chat_send to View.NO_ID, send.id to send.speecherView!!.id)
    }
}
