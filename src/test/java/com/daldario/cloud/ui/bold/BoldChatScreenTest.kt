/*
 * Runs a live chat, built through the SDK handler factory, against a local live-chat server. The
 * tests cover the pre-chat form, the queue, operator messages, the post-chat survey, transcript
 * email, the unavailability message and file upload. setUp points LocalHost at the server, puts an
 * operator online and installs the SDK factory; tearDown destructs the extra engines, clears the
 * base url and closes the server, in that order. Host events are handled inside open: each
 * FormEvent is completed with null so the SDK shows its own form, and submission results are kept.
 * Helpers find forms among the chat fragment's children and read rows and view texts, polling the
 * main looper until a condition holds.
 */
package com.daldario.cloud.ui.bold

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.daldario.cloud.core.utils.Event
import com.daldario.cloud.core.utils.EventListener
import com.daldario.cloud.core.utils.network.LocalHost
import com.daldario.cloud.core.utils.toPx
import com.daldario.cloud.integration.bold.BoldAccount
import com.daldario.cloud.integration.bold.BoldEngine
import com.daldario.cloud.integration.core.SubmissionResultsEvent
import com.daldario.cloud.integration.utils.ChatEngineFactory
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.bold.ui.ChatForm
import com.daldario.cloud.ui.bold.ui.ChatFormViewModel
import com.daldario.cloud.ui.bold.ui.EmailFragment
import com.daldario.cloud.ui.bold.ui.FormEvent
import com.daldario.cloud.ui.structure.controller.ChatController
import com.daldario.cloud.ui.structure.handlers.SDKHandlerFactory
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.bold.BoldServer

/** A live chat on screen, from the SDK's entry, against the local live-chat server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BoldChatScreenTest {
    /**
     * A new server for each test instance, closed in tearDown.
     */
    private val server = BoldServer()
    /**
     * Engines the tests create themselves; tearDown destructs each one so none keeps talking to
     * the closed server.
     */
    private val engines = mutableListOf<BoldEngine>()
    /**
     * SubmissionResultsEvents the host listener has received, in order.
     */
    private val results = mutableListOf<SubmissionResultsEvent>()
    private lateinit var screen: Fragment

    @Before
    fun setUp() {
        LocalHost.baseUrl = server.url
        // An operator is online before any chat opens; the not-available test takes the operator
        // offline again.
        server.operatorOnline("Ann", 1, 2)
        ChatController.handlerFactory = SDKHandlerFactory()
    }

    @After
    fun tearDown() {
        engines.forEach { it.destruct() }
        // Reset to null so a later test does not inherit this server's url.
        LocalHost.baseUrl = null
        server.close()
    }

    /** Opens the chat screen of [account]; the host asks for the SDK's own forms. */
    private fun open(account: BoldAccount = BoldAccount(server.apiKey)) {
        val activity = Robolectric.buildActivity(DaldarioCloudActivity::class.java).setup().get()
        val response = ChatController.load(activity, account, object : EventListener {
            override fun handleEvent(name: String, event: Event) {
                // Completing with null hands the form back to the SDK, which then shows its own.
                if (event is FormEvent) event.formListener.onComplete(null)
                if (event is SubmissionResultsEvent) results += event
            }
        })
        screen = response.fragment
        // commitNow, so the screen's view exists as soon as open returns.
        activity.supportFragmentManager.beginTransaction().add(com.galdedex.dx.R.id.chat_container, screen).commitNow()
    }

    /**
     * Polls the condition: while it is false, sleep 10 ms and idle the main looper, failing with
     * "timed out" after 10 000 ms.
     */
    private fun idle(until: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!until()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Gives each row's bubble text, followed by its status in brackets while the status is
     * visible, e.g. "Where is my order? [Delivered]". Rows that have no view holder after layout
     * are skipped.
     */
    private fun rows(): List<String> {
        val list = screen.requireView().findViewById<RecyclerView>(R.id.chat_list)!!
        // Measuring the list and laying it out at 1080 by 1920 makes it bind view holders for the
        // rows that fit.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        return (0 until list.adapter!!.itemCount).mapNotNull { position ->
            val row = list.findViewHolderForAdapterPosition(position)?.itemView ?: return@mapNotNull null
            val status = row.findViewById<TextView>(R.id.bubble_status)
            row.findViewById<TextView>(R.id.bubble_text)?.text.toString() +
                (if (status?.visibility == View.VISIBLE) " [${status.text}]" else "")
        }
    }

    /**
     * Waits for any row that contains the text, which need not be an exact match.
     */
    private fun awaitRow(text: String) = idle { rows().any { it.contains(text) } }

    /** The views of the shown form, once it is there. */
    private fun form(): View {
        // The form is a child fragment of the chat screen. The test waits until it also has a
        // view, since the fragment can be present before its view is created.
        idle { screen.childFragmentManager.fragments.any { it is ChatForm && it.view != null } }
        return screen.childFragmentManager.fragments.first { it is ChatForm }.requireView()
    }

    /** The views of the shown email-transcript form, once it is there. */
    private fun emailForm(): View {
        idle { screen.childFragmentManager.fragments.any { it is EmailFragment && it.view != null } }
        return screen.childFragmentManager.fragments.first { it is EmailFragment }.requireView()
    }

    /**
     * Collects this view and its descendants of the given type, depth first in child order. The
     * destructuring of the result, as in val (name, _), relies on that order.
     */
    private fun <T : View> View.all(type: Class<T>): List<T> =
        if (type.isInstance(this)) listOf(type.cast(this)!!)
        else (this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all(type) } }.orEmpty()

    /**
     * Joins the texts of all TextViews, EditTexts included since they are TextViews, with " | ";
     * used in contains checks and assertion messages.
     */
    private fun View.text(): String = all(TextView::class.java).joinToString(" | ") { it.text }

    /**
     * Waits for a server chat whose "name" answer matches, then gives that chat's id; if several
     * match, it gives the first one found.
     */
    private fun chatOf(name: String) = idle { server.chats.values.any { it.answers["name"] == name } }
        .let { server.chats.values.first { it.answers["name"] == name }.id }

    /** A chat that another visitor started without a form, waiting first in the queue. */
    private fun chatAhead(): Long {
        // A second engine, built outside the screen, stands for another visitor. Each of its calls
        // waits for the state the previous call leads to before going on.
        val engine = ChatEngineFactory.Default().create(screen.requireContext(), BoldEngine::class.java)
        engines += engine
        // Skips the pre-chat form and passes the visitor's name as extra data instead.
        engine.prepare(BoldAccount(server.apiKey).apply { skipPrechat(); addExtraData("name" to "Max") })
        idle { engine.chatState.equals("Prepared") }
        engine.create()
        idle { engine.chatState.equals("Created") }
        engine.start()
        idle { server.queue.isNotEmpty() }
        return server.queue.first().id
    }

    @Test
    fun visitorFillsThePreChatFormChatsWithTheOperatorAndSendsThePostChatForm() {
        open()
        // The other chat is started before the form is filled, so the screen's chat joins the
        // queue behind it.
        val ahead = chatAhead()
        val preChat = form()
        assertTrue(preChat.text(), preChat.text().contains("Department"))
        // The first EditText is the name field; the second is not used.
        val (name, _) = preChat.all(EditText::class.java)
        name.setText("Vera")
        preChat.all(RadioButton::class.java).first { it.text == "Support" }.performClick()
        preChat.findViewById<View>(R.id.form_submit_button)!!.performClick()
        val chat = chatOf("Vera")
        // Choosing "Support" must reach the server as the department answer "2".
        assertEquals("2", server.chats[chat]!!.answers["department"])
        val strip = screen.requireView().findViewById<View>(R.id.chat_strip)!!
        // While waiting, the strip above the list shows the queue position.
        idle { strip.text().contains("Your position in the queue: 1") }

        // Accepting the chat ahead first leaves the screen's chat waiting, and the list must say
        // so.
        server.accept(ahead, "Ann")
        awaitRow("Waiting for an agent")
        server.accept(chat, "Ann")
        awaitRow("An agent has joined the chat.")
        val bar = screen.requireView().findViewById<View>(R.id.chat_bar)!!
        idle { bar.text().contains("Ann") }

        val input = screen.requireView().findViewById<ChatInputView>(R.id.chat_input)!!
        input.binding.chatInputText.setText("Where is my order?")
        input.binding.chatSend.altSend.performClick()
        // The sent message must show with the status Delivered once the server has it.
        awaitRow("Where is my order? [Delivered]")
        server.say(chat, "It ships today.")
        awaitRow("It ships today.")

        // Ending the chat from the bar brings up the post-chat form.
        bar.findViewById<View>(R.id.chatbar_end)!!.performClick()
        val postChat = form()
        postChat.all(EditText::class.java).first().setText("vera@example.com")
        postChat.all(RadioButton::class.java).first { it.text == "5" }.performClick()
        postChat.findViewById<View>(R.id.form_submit_button)!!.performClick()
        // The confirmation row holds the thanks, the note that the transcript was emailed, and the
        // address given.
        awaitRow("Thank you for your feedback. The transcript has been emailed. vera@example.com")
        // The rating of 5 is stored as the survey's overall answer, and exactly one transcript
        // goes to the address entered.
        assertEquals("5", server.chats[chat]!!.survey["overall"])
        assertEquals("vera@example.com", server.outbox.single().first)
    }

    @Test
    fun preChatFormWithTheRequiredNameLeftEmptyIsNotSent() {
        open()
        val preChat = form()
        preChat.findViewById<View>(R.id.form_submit_button)!!.performClick()
        // Idles only once, because a failed required-field check needs no server round trip.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("This field is required.", preChat.all(EditText::class.java).first().error?.toString())
        // Every chat on the server is still in the created status, so no chat was started.
        assertTrue(server.chats.values.all { it.status == "created" })
        assertTrue(screen.childFragmentManager.fragments.any { it is ChatForm })
    }

    @Test
    fun aFormShownBeforeItsDataShowsItsFieldsOnceTheDataComes() {
        open()
        form()
        // Takes the form data that the screen's own view model already holds.
        val data = ViewModelProviders.of(screen).get(ChatFormViewModel::class.java).data!!
        val activity = screen.requireActivity()
        // A second form, added straight to the activity before any data exists, stands for a form
        // shown early.
        val early = ChatForm()
        activity.supportFragmentManager.beginTransaction().add(com.galdedex.dx.R.id.chat_container, early).commitNow()
        // Delivering the data to the activity-scoped view model must fill in the early form's
        // fields.
        ViewModelProviders.of(activity).get(ChatFormViewModel::class.java).onFormData(data)
        assertTrue(early.requireView().text(), early.requireView().text().contains("Department"))
    }

    @Test
    fun visitorWhoFindsNoOperatorLeavesAMessageOnTheUnavailableForm() {
        // A queue limit of zero leaves no place in the queue, so the unavailable form shows
        // instead of the pre-chat one.
        server.maxQueue = 0
        open()
        val unavailable = form()
        assertTrue(unavailable.text(), unavailable.text().contains("No one is here. Leave a message."))
        val (email, message) = unavailable.all(EditText::class.java)
        email.setText("vera@example.com")
        message.setText("Please call me back.")
        unavailable.findViewById<View>(R.id.form_submit_button)!!.performClick()
        awaitRow("The chat has ended.")
        // Submission results reach the host asynchronously, so the test polls for them.
        idle { results.isNotEmpty() }
        assertEquals("unavailabilitySubmission", results.single().submissionType)
        // The server must have stored exactly one offline message, with the text that was typed.
        assertEquals("Please call me back.", server.offlineMessages.single()["message"])
    }

    @Test
    fun withNoOperatorOnlineTheListSaysTheChatIsNotAvailable() {
        // With the only operator offline before open, the list must report that the chat is not
        // available.
        server.operatorOffline("Ann")
        open()
        awaitRow("The chat is not available.")
    }

    /** Opens a chat without the pre-chat form, which the operator accepts; gives its id. */
    private fun openAccepted(): Long {
        // Skipping the pre-chat form puts the chat straight into the server's queue; the first
        // queued chat is accepted and its id returned.
        open(BoldAccount(server.apiKey).apply { skipPrechat() })
        idle { server.queue.isNotEmpty() }
        return server.queue.first().id.also { server.accept(it, "Ann") }
    }

    @Test
    fun visitorEmailsTheTranscriptFromTheChatBarThenCancelsTheForm() {
        val chat = openAccepted()
        server.say(chat, "It ships today.")
        awaitRow("It ships today.")
        val transcript = screen.requireView().findViewById<View>(R.id.chatbar_transcript)!!
        transcript.performClick()
        val email = emailForm()
        email.findViewById<EditText>(R.id.email_edit)!!.setText("vera@example.com")
        email.findViewById<View>(R.id.ok_btn)!!.performClick()
        idle { server.outbox.isNotEmpty() }
        // The emailed transcript holds the operator's name and message, joined by ": ".
        assertEquals("vera@example.com" to "Ann: It ships today.", server.outbox.single())

        // Opens the email form a second time, this time to cancel it.
        transcript.performClick()
        emailForm().findViewById<View>(R.id.cancel_btn)!!.performClick()
        // Only once the cancel has cleared the form does the end of the chat show.
        server.end(chat)
        awaitRow("The agent has ended the chat.")
    }

    @Test
    fun theChatBarShowsStyled() {
        openAccepted()
        val bar = screen.requireView().findViewById<View>(R.id.chat_bar)!!
        // The bar becomes visible only after the chat has been accepted, so the test polls for it.
        idle { bar.visibility == View.VISIBLE }
        // The expected elevation is 4 dp converted to pixels.
        assertEquals(4.toPx().toFloat(), bar.elevation)
        val transcript = bar.findViewById<TextView>(R.id.chatbar_transcript)!!
        // The transcript button's start drawable must be created from the email drawable resource.
        assertEquals(R.drawable.email, shadowOf(transcript.compoundDrawablesRelative[0]).createdFromResId)
    }

    @Test
    fun fileThePickerGivesIsUploadedAndShownInTheChat() {
        openAccepted()
        awaitRow("An agent has joined the chat.")
        val upload = screen.requireView().findViewById<View>(R.id.chat_upload)!!
        // The upload button shows only once an agent has joined.
        idle { upload.visibility == View.VISIBLE }
        upload.performClick()
        val host = shadowOf(screen.requireActivity())
        // The click starts a picker activity for a result; the test checks that it is a
        // GET_CONTENT intent and answers it itself.
        val picker = host.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val file = Uri.parse("content://files/notes.txt")
        // Registers a stream for the uri, so the content resolver can read the file's bytes.
        shadowOf(screen.requireContext().contentResolver).registerInputStream(file, "order 12345".byteInputStream())
        // Returns the uri to the screen as the picker's OK result.
        host.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(file))
        awaitRow("notes.txt")
        // The server keeps the uploaded file under its display name, with the bytes read from the
        // stream.
        assertEquals("order 12345", String(server.chats.values.single().files["notes.txt"]!!))
    }
}
