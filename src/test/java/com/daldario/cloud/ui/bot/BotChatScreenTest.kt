/*
 * Runs bot chats on screen against a local bot server: questions and answers, options, feedback,
 * channels, configuration events, styling, errors and autocomplete. The activity is built, set up
 * and given window focus at construction. open installs a factory for bot UI handlers, loads the
 * chat with an optional host callback, and commits its fragment. rows and awaitRow read what the
 * list shows by laying it out and collecting each row's visible texts, polling the main looper for
 * up to ten seconds; ask and click build on these. Two tests drive the autocomplete view model and
 * fragment without the chat screen, and the last parses a carousel for read-out directly.
 */
package com.daldario.cloud.ui.bot

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import android.widget.AutoCompleteTextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders
import android.graphics.Color
import com.daldario.cloud.core.utils.Event
import com.daldario.cloud.core.utils.EventListener
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.integration.bot.BotChatSettings
import com.daldario.cloud.integration.core.ErrorEvent
import com.daldario.cloud.ui.structure.ConfigurationEvent
import com.daldario.cloud.ui.structure.configuration.StyleConfig
import com.daldario.cloud.integration.bot.BotAccount
import com.daldario.cloud.integration.bot.BotChatListener
import com.daldario.cloud.integration.bot.BotEngine
import com.daldario.cloud.integration.bot.models.MultiAnswerItem
import com.daldario.cloud.integration.bot.models.QuickOption
import com.daldario.cloud.integration.core.configuration.ChatSettings
import com.daldario.cloud.integration.utils.ChatEngineFactory
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.structure.controller.ChatController
import com.daldario.cloud.ui.structure.elements.CarouselChatElement
import com.daldario.cloud.ui.structure.handlers.HandlerFactory
import com.daldario.cloud.ui.views.ChatInputView
import com.daldario.cloud.ui.views.autocomplete.ArticleResult
import com.daldario.cloud.ui.views.autocomplete.BotAutocompleteFragment
import com.daldario.cloud.ui.views.autocomplete.BotCompletionViewModel
import com.galdedex.dx.react.modules.daldarioCloud.DaldarioCloudActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.bot.BotServer
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** A bot chat on screen, from the SDK's entry, against the local bot server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BotChatScreenTest {
    /**
     * Started at construction, so each test instance has its own server; shut down after each
     * test.
     */
    private val server = BotServer().start()
    /**
     * setup takes the activity through creation to resumed and visible, and it is then given
     * window focus before any test runs.
     */
    private val activity = Robolectric.buildActivity(DaldarioCloudActivity::class.java).setup().windowFocusChanged(true).get()
    private lateinit var list: RecyclerView
    private lateinit var input: ChatInputView

    @After
    fun tearDown() = server.shutdown()

    /**
     * domain defaults to the server's url. When host is given, it receives every event; without
     * it, the chat loads with a null listener.
     */
    private fun open(domain: String = server.url, host: ((Event) -> Unit)? = null) {
        ChatController.handlerFactory = HandlerFactory { context, account ->
            (account as? BotAccount)?.let { BotChatUIHandler(context, ChatEngineFactory.Default().create(context, BotEngine::class.java)) }
        }
        // this.domain is needed because the parameter is also named domain; a bare name would
        // assign the parameter to itself.
        val account = BotAccount("key").apply { this.domain = domain; account = "acme"; knowledgeBase = "support" }
        val listener = host?.let { object : EventListener { override fun handleEvent(name: String, event: Event) = it(event) } }
        val response = ChatController.load(activity, account, listener)
        // A load that fails at once returns an error here, not a usable fragment.
        assertNull(response.error)
        activity.supportFragmentManager.beginTransaction().add(com.galdedex.dx.R.id.chat_container, response.fragment).commitNow()
        list = response.fragment.requireView().findViewById(R.id.chat_list)!!
        input = response.fragment.requireView().findViewById(R.id.chat_input)!!
    }

    /** Each row of the list: the texts shown in it, joined by " | ". */
    private fun rows(): List<String> {
        // Measuring the list and laying it out at 1080 by 1920 makes it bind view holders for the
        // rows that fit.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        return (0 until list.adapter!!.itemCount).map { texts(list.findViewHolderForAdapterPosition(it)!!.itemView).joinToString(" | ") }
    }

    /**
     * Collects texts depth first, skipping hidden views with all their children, and dropping
     * blank texts. For example, a row with a bubble "Basic" and a hidden status gives just
     * ["Basic"].
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Polls until some row contains the text and returns that row's view. It idles before each
     * check so that posted work lands first, and it fails after 10 000 ms.
     */
    private fun awaitRow(text: String): View {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // indexOfLast picks the newest matching row when earlier rows contain the same text.
            val index = rows().indexOfLast { text in it }
            if (index >= 0) return list.findViewHolderForAdapterPosition(index)!!.itemView
            // The failure message lists the rows that were seen.
            assertTrue("rows: ${rows()}", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
        }
    }

    private fun ask(question: String) {
        // Waits until the welcome is shown before typing the question.
        awaitRow("Hello! I can help")
        input.binding.chatInputText.setText(question)
        input.binding.chatSend.altSend.performClick()
    }

    /** Types [text] and waits until the field's suggestions for it have come. */
    private fun AutoCompleteTextView.typeAndAwaitSuggestions(text: String) {
        setText(text)
        val deadline = System.currentTimeMillis() + 10_000
        // Waits until the field's adapter has at least one item; a missing adapter counts as zero.
        while ((adapter?.count ?: 0) == 0) {
            assertTrue("no suggestions", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Clicks the view showing [text] in the last row that shows it. */
    private fun click(text: String) {
        // Finds the first TextView, depth first, whose text equals the given text exactly.
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        var target: View? = find(awaitRow(text))
        // Climbs the parents to the nearest view that has a click listener, since the text view
        // itself may not take clicks; it fails if none is found.
        while (target != null && !target.hasOnClickListeners()) target = target.parent as? View
        target!!.performClick()
    }

    @Test
    fun aQuestionIsAnsweredWithTheArticleAndAnOptionChosen() {
        open()
        ask("I forgot my password")
        awaitRow("Open Settings, choose Account, then Reset password. We send a link to your e-mail address.")
        ask("Which plans do you offer?")
        // The plans answer shows its items, and the "Opening hours" option clicked next belongs to
        // them.
        awaitRow("Basic")
        click("Opening hours")
        awaitRow("We are open Monday to Friday, 9:00 to 17:00.")
    }

    @Test
    fun aChatWhoseConfigurationComesBeforeItsScreenStillStarts() {
        // A slow frame as the chat's fragment attaches: the configuration comes in meanwhile.
        activity.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            // Sleeps 700 ms each time a fragment attaches, which delays the chat fragment; the
            // welcome must still show.
            override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) = Thread.sleep(700)
        }, false)
        open()
        awaitRow("Hello! I can help")
    }

    @Test
    fun negativeFeedbackLeadsToChannelsAndReasons() {
        open()
        ask("I forgot my password")
        awaitRow("Open Settings, choose Account")
        // Clicks the "no" button of the answer's feedback row.
        awaitRow("No").findViewById<View>(R.id.fb_no)!!.performClick()
        awaitRow("What went wrong?")
        click("Call us")
        click("The answer is wrong")
        awaitRow("Thank you for your feedback.")
        // Exactly one channel is reported, the phone channel chosen as "Call us".
        assertEquals("Phone", server.channelingReports.single()["apiName"])
        // Two negative feedback reports are expected: the first without a reason, the second with
        // the reason wrong_answer; the second refers back to the first's event id.
        assertEquals(listOf("negative" to null, "negative" to "wrong_answer"), server.feedback.map { it.type to it.reason })
        assertEquals(server.feedback[0].eventId, server.feedback[1].prevEventId)
    }

    @Test
    fun theHostGetsTheConfigurationOnceAndItsAnswerDoesNotStartTheChatAgain() {
        val events = mutableListOf<ConfigurationEvent>()
        open { if (it is ConfigurationEvent) events += it }
        awaitRow("Popular questions")
        // single makes sure the host got exactly one configuration event.
        val event = events.single()
        assertEquals("Ask me a question", (event.chatSettings as BotChatSettings).initialText)
        // Calling the dispatcher with the unchanged settings must not start the chat again;
        // afterwards there is still one event and one welcome row.
        event.configurationDispatcher(event.chatSettings, event.uiConfiguration!!)
        ask("I forgot my password")
        awaitRow("Open Settings, choose Account")
        assertEquals(1, events.size)
        assertEquals(1, rows().count { "Hello! I can help" in it })
    }

    @Test
    fun theBubbleOfAnAnswerWithPersistentOptionsGetsTheirStyle() {
        // Sets a content style on the persistent-options provider. Bubbles of answers with
        // persistent options must turn red, while the welcome bubble keeps another colour.
        open { event ->
            (event as? ConfigurationEvent)?.uiConfiguration?.chatElementsUIProvider?.incomingUIProvider?.persistentOptionsUIProvider
                ?.contentStyleConfig = { it?.apply { setTextStyle(StyleConfig(textColor = Color.RED)) } }
        }
        val faqs = awaitRow("Popular questions")
        val welcome = awaitRow("Hello! I can help")
        assertEquals(Color.RED, faqs.findViewById<TextView>(R.id.bubble_text)!!.currentTextColor)
        assertNotEquals(Color.RED, welcome.findViewById<TextView>(R.id.bubble_text)!!.currentTextColor)
    }

    @Test
    fun anAccountWhoseUrlCannotBeBuiltReportsTheErrorToTheHost() {
        val errors = mutableListOf<ErrorEvent>()
        // An empty domain cannot form a url; the host must get one ErrorEvent whose data is an
        // NRError with the reason ConnectionError.
        open(domain = "") { if (it is ErrorEvent) errors += it }
        val deadline = System.currentTimeMillis() + 10_000
        while (errors.isEmpty()) {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(NRError.ConnectionError, (errors.single().data as NRError).reason)
    }

    @Test
    fun aChannelChosenIsReported() {
        open()
        // A question with no answer leads to a row that offers channels, among them "Chat with an
        // agent".
        ask("Tell me about quantum tunnelling")
        awaitRow("Sorry, I have no answer to that.")
        click("Chat with an agent")
        val deadline = System.currentTimeMillis() + 10_000
        // Polls only the server's reports, without idling the main looper.
        while (server.channelingReports.isEmpty()) {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(10)
        }
        // The chat channel is reported by its apiName "Chat".
        assertEquals("Chat", server.channelingReports[0]["apiName"])
    }

    @Test
    fun aSuggestionChosenWhileTypingIsAskedAsAnAutocompletedQuestion() {
        open()
        awaitRow("Hello! I can help")
        // The input field is an AutoCompleteTextView; the cast gives access to the dropdown calls.
        val field = input.binding.chatInputText as AutoCompleteTextView
        field.typeAndAwaitSuggestions("reset pass")
        // Robolectric's window stays GONE to the view, so the dropdown is not shown by itself.
        field.showDropDown()
        shadowOf(Looper.getMainLooper()).idle()
        // The first suggestion for "reset pass" must be the password question.
        assertEquals("How do I reset my password?", field.adapter.getItem(0).toString())
        field.listSelection = 0
        // Selecting index 0 and completing sends the suggestion as a question; the server records
        // it together with the source "BotAutoComplete".
        field.performCompletion()
        awaitRow("Open Settings, choose Account, then Reset password.")
        assertEquals("How do I reset my password?" to "BotAutoComplete", server.questions.last())
    }

    @Test
    fun aServerThatLeavesAutocompleteUnsetLetsTheHostsLookTurnItOn() {
        // Makes a temporary copy of the knowledge base with the autocompleteEnabled entry removed,
        // so the server leaves that setting unset; the file is deleted when the JVM exits.
        val knowledgeBase = File.createTempFile("knowledge-base", ".json").apply {
            deleteOnExit()
            writeText(File("stubs/servers/stubs/bot/knowledge-base.json").readText().replace("\"autocompleteEnabled\": true,", ""))
        }
        // A second server runs on that file and is shut down in finally, even when an assertion
        // fails.
        val unset = BotServer(knowledgeBase).start()
        try {
            // The host turns Autocomplete on in the UI configuration from the ConfigurationEvent;
            // suggestions must then arrive.
            open(unset.url) { (it as? ConfigurationEvent)?.uiConfiguration?.setEnabled("Autocomplete", true) }
            awaitRow("Hello! I can help")
            val field = input.binding.chatInputText as AutoCompleteTextView
            field.typeAndAwaitSuggestions("reset pass")
        } finally {
            unset.shutdown()
        }
    }

    @Test
    fun autocompleteSuggestsArticlesWhileTypingAndFetchesTheOneChosen() {
        // The completion view model is scoped to the activity, so the fragment added below gets
        // the same instance.
        val model = ViewModelProviders.of(activity).get(BotCompletionViewModel::class.java)
        val ready = CompletableFuture<String?>()
        // Once the configuration arrives, the listener creates the session; the future completes
        // with the session id or fails with the error.
        val listener = object : BotChatListener {
            override fun onConfiguration(settings: ChatSettings) = model.botChat.create()
            override fun onSessionCreated(sessionId: String?) { ready.complete(sessionId) }
            override fun onError(error: NRError) { ready.completeExceptionally(Exception(error.toString())) }
        }
        model.botChat.chatListener = listener
        model.botChat.prepare(BotAccount("key").apply { domain = server.url; account = "acme"; knowledgeBase = "support" })
        // Blocks for up to 10 seconds until the session exists, before the fragment is added.
        ready.get(10, TimeUnit.SECONDS)
        val fragment = BotAutocompleteFragment()
        activity.supportFragmentManager.beginTransaction().add(com.galdedex.dx.R.id.chat_container, fragment).commitNow()
        val input = fragment.requireView().findViewById<ChatInputView>(R.id.completion_input)!!.binding.chatInputText as AutoCompleteTextView
        input.typeAndAwaitSuggestions("reset pass")
        // Robolectric's window stays GONE to the view, so the dropdown is not shown by itself.
        input.showDropDown()
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one suggestion must come back for "reset pass".
        assertEquals(listOf("How do I reset my password?"), (0 until input.adapter.count).map { input.adapter.getItem(it).toString() })
        input.listSelection = 0
        input.performCompletion()
        // Completion publishes the chosen article through onSelection; its getArticle fetches the
        // article body asynchronously.
        val selection = model.onSelection.value!!
        val article = CompletableFuture<ArticleResult>()
        selection.getArticle(selection.articleId) { article.complete(it) }
        assertEquals("Open Settings, choose Account, then Reset password. We send a link to your e-mail address.", article.get(10, TimeUnit.SECONDS).article!!.content)
    }

    @Test
    fun theAutocompleteFragmentAddedAloneReportsItsConversationsErrorToTheHost() {
        // Uncaught exceptions from any thread are collected instead of crashing the test, so it
        // can assert that none happened; the previous handler is restored in finally.
        val uncaught = mutableListOf<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, error -> uncaught += error }
        try {
            val errors = mutableListOf<NRError>()
            // The fragment's connection error must reach the view model's onError live data,
            // observed with the activity as owner.
            ViewModelProviders.of(activity).get(BotCompletionViewModel::class.java).onError.observe(activity) { errors += it }
            activity.supportFragmentManager.beginTransaction().add(com.galdedex.dx.R.id.chat_container, BotAutocompleteFragment()).commitNow()
            val deadline = System.currentTimeMillis() + 10_000
            // Stops waiting at the first error or uncaught exception, whichever comes first.
            while (errors.isEmpty() && uncaught.isEmpty()) {
                assertTrue(System.currentTimeMillis() < deadline)
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
            assertEquals(emptyList<Throwable>(), uncaught)
            assertEquals(NRError.ConnectionError, errors.single().reason)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    @Test
    fun aCarouselReadsOutWithItsItemsAndTheirOptions() {
        val option = QuickOption("Opening hours", "NEW_MESSAGE:5", "postback")
        val element = CarouselChatElement(0L, "Our plans:", items = arrayListOf(MultiAnswerItem("Basic", "One device", persistentOptions = listOf(option))))
        // The carousel must read as its text, then each item's title and subtitle joined by "-",
        // then the item's options, one per line.
        assertEquals("Our plans:\nBasic-One device\nOpening hours", ChatTTSParser(activity).parse(element)!!.toReadout())
    }
}
