/*
 * Robolectric tests that put each kind of chat element into a test handler with injectElement, the
 * way a host app would, and read back what the chat's RecyclerView shows. Each test instance
 * builds one DaldarioCloudActivity, adds a ChatFragment for the handler, and keeps the fragment's
 * list in list. rows() lays that list out so that every position has a bound view. texts() and
 * click() then read rows and act on them, and the handler's events list shows what came back from
 * the screen. Some tests open a second fragment on the same activity and point list at it: two
 * upload tests use a live BoldChatUIHandler, and two storage tests use a fresh handler that reads
 * back what a ChatElementListener kept.
 */
package com.daldario.cloud.ui

import android.app.Application
import android.content.Context
import android.graphics.Color
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.Event
import com.daldario.cloud.core.utils.EventListener
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.integration.bold.BoldEngine
import com.daldario.cloud.integration.bot.models.FeedbackMeta
import com.daldario.cloud.integration.bot.models.MultiAnswerItem
import com.daldario.cloud.integration.bot.models.QuickOption
import com.daldario.cloud.integration.bot.models.StatementResponse
import com.daldario.cloud.integration.core.ChatEngine
import com.daldario.cloud.integration.core.IncomingElementEvent
import com.daldario.cloud.integration.core.OutgoingStatement
import com.daldario.cloud.integration.core.configuration.ChatSettings
import com.daldario.cloud.integration.core.UploadEvent
import com.daldario.cloud.integration.core.UploadResult
import com.daldario.cloud.integration.core.UserEvent
import com.daldario.cloud.integration.utils.ChatEngineFactory
import com.daldario.cloud.integration.utils.FileUploadInfo
import com.daldario.cloud.ui.bold.BoldChatUIHandler
import com.daldario.cloud.ui.fragments.ChatFragment
import com.daldario.cloud.ui.structure.ConfigurationEvent
import com.daldario.cloud.ui.structure.configuration.ChatUIProvider
import com.daldario.cloud.ui.structure.configuration.StyleConfig
import com.daldario.cloud.ui.structure.controller.MapElementStorage
import com.daldario.cloud.ui.structure.elements.CarouselChatElement
import com.daldario.cloud.ui.structure.elements.FeedbackElement
import com.daldario.cloud.ui.structure.elements.OptionsChatElement
import com.daldario.cloud.ui.structure.elements.QuickOptionsElement
import com.daldario.cloud.ui.structure.elements.StorableChatElement
import com.daldario.cloud.ui.structure.handlers.BaseChatUIHandler
import com.daldario.cloud.ui.structure.history.ChatElementListener
import com.daldario.cloud.ui.structure.history.HistoryCallback
import com.daldario.cloud.ui.views.carousel.CarouselItemsView
import com.daldario.cloud.ui.views.chatelement.UploadChatStatement
import com.galdedex.dx.react.modules.daldarioCloud.DaldarioCloudActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Each kind of element, injected as a host app would, read back from the chat's list. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatElementsTest {

    /** A bot-scoped chat without an engine; it keeps the events that reach it from the screen. */
    class ElementsHandler(context: Context) : BaseChatUIHandler(context) {
        override val scope = StatementScope.NanoBotScope
        override val engine = ChatEngine.DummyEngine()
        /**
         * Every event passed to handleEvent is appended here before the base handler sees it, so
         * tests can check what a click sent back.
         */
        val events = mutableListOf<Event>()
        override fun isLiveChat() = false
        override fun updateConfigurations(chatSettings: ChatSettings, uiProvider: ChatUIProvider?) {
            // A null provider leaves the current uiConfiguration in place; only a given provider
            // replaces it.
            uiProvider?.let { configurationRepository.uiConfiguration = it }
        }
        override fun handleEvent(name: String, event: Event) {
            events.add(event)
            super.handleEvent(name, event)
        }
        /**
         * hostUses sets the listener before calling this, so the ConfigurationEvent it passes has
         * someone to answer it.
         */
        fun configure() = passConfigurationEvent()
    }

    private val scope = StatementScope.NanoBotScope
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh activity, handler and
     * list.
     */
    private val activity = Robolectric.buildActivity(DaldarioCloudActivity::class.java).setup().get()
    private val handler = ElementsHandler(activity)
    /**
     * This is a var because the upload and storage tests open another fragment and point it there;
     * rows() always reads whichever list is current.
     */
    private var list = open(handler)
    /**
     * The postbacks "yes" and "no" are what the selection test expects back, and these same two
     * options are reused by the carousel and storage tests.
     */
    private val yesNo = listOf(QuickOption("Yes", "yes", "other"), QuickOption("No", "no", "other"))

    private fun open(chat: BaseChatUIHandler): RecyclerView {
        val fragment = ChatFragment.newInstance(chat)
        // commitNow runs the transaction at once, so requireView below already has the fragment's
        // view. Later fragments are added to the same container after this one.
        activity.supportFragmentManager.beginTransaction().add(com.galdedex.dx.R.id.chat_container, fragment).commitNow()
        return fragment.requireView().findViewById(R.id.chat_list)!!
    }

    private fun rows(): List<View> {
        // Idling the main looper first lets posted list updates reach the adapter before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        list.measure(0, 0)
        // measure(0, 0) passes an UNSPECIFIED spec, and the tall 19200-pixel layout gives every
        // row in these tests a bound holder. A row left unbound makes the !! below fail the test.
        list.layout(0, 0, 1080, 19200)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * Walks the view tree depth-first in child order. Invisible or gone TextViews and empty texts
     * are skipped, so hidden labels never count.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> if (visibility == View.VISIBLE && text.isNotEmpty()) listOf(text.toString()) else emptyList()
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /**
     * findViewsWithText matches text case-insensitively by containment, and the first match in
     * tree order is clicked. first() throws if nothing matches, which fails the test.
     */
    private fun View.click(text: String) =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.first().performClick()

    /**
     * The listener answers any ConfigurationEvent by calling its dispatcher with enabled
     * ChatSettings and the given provider, and ignores other events.
     */
    private fun hostUses(provider: ChatUIProvider) {
        handler.setListener(object : EventListener {
            override fun handleEvent(name: String, event: Event) {
                (event as? ConfigurationEvent)?.configurationDispatcher?.invoke(ChatSettings().apply { enabled = true }, provider)
            }
        })
        handler.configure()
    }

    @Test
    fun optionsShowAndTheirSelectionGoesBack() {
        handler.injectElement(QuickOptionsElement(yesNo, StatementResponse("Pick one", 1L, scope)))
        handler.injectElement(OptionsChatElement(2, 1L, "Which?", scope, persistentOptions = listOf(QuickOption("Left", "left", "other"))))
        handler.injectElement(CarouselChatElement(1L, "Cards", scope, items = arrayListOf(MultiAnswerItem("Red", "A red card", persistentOptions = yesNo))))
        // Rows come back in injection order: quick options, then the persistent-options statement,
        // then the carousel.
        val (quick, persistent, carousel) = rows()
        assertEquals(listOf("Yes", "No"), quick.texts())
        // Texts containing ':' are dropped from the persistent and carousel rows before comparing.
        assertEquals(listOf("Which?", "Left"), persistent.texts().filter { ':' !in it })
        assertEquals(listOf("Cards", "Red", "A red card", "Yes", "No"), carousel.texts().filter { ':' !in it })

        quick.click("No")
        persistent.click("Left")
        carousel.click("Yes")
        // Idling delivers whatever the three clicks posted, so every selection reaches events
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val picks = handler.events.filterIsInstance<IncomingElementEvent>()
        // A quick option comes back as "quick_option_selection", while persistent and carousel
        // options both come back as "option_selection". Each event's hostElement is the clicked
        // QuickOption, checked by its postback.
        assertEquals(listOf("quick_option_selection" to "no", "option_selection" to "left", "option_selection" to "yes"), picks.map { it.action to (it.hostElement as QuickOption).postback })
    }

    @Test
    fun feedbackAnswerGoesBackAndIsKept() {
        // The statement text is empty, and the answer types "positive" and "negative" are what
        // selectedType is later compared to.
        val feedback = FeedbackElement(StatementResponse("", 1L, scope).apply { articleId = "42"; feedbackMeta = FeedbackMeta(true, null) }, "positive", "negative")
        handler.injectElement(feedback)
        val row = rows().single()
        assertEquals(listOf("Was this answer helpful?", "Yes", "No"), row.texts())
        row.click("Yes")
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails unless exactly one UserEvent was recorded.
        assertEquals("feedback", handler.events.filterIsInstance<UserEvent>().single().action)
        assertEquals("positive", feedback.selectedType)
        // Once answered, only the chosen "Yes" stays visible beside the question.
        assertEquals(listOf("Was this answer helpful?", "Yes"), row.texts())
    }

    @Test
    fun uploadShowsTheFile() {
        // 2_097_152 bytes is 2 × 1024 × 1024, which the row must show as "2.00MB".
        handler.injectElement(UploadChatStatement(FileUploadInfo("report.pdf", "application/pdf", 2_097_152), scope))
        val text = rows().single().findViewById<TextView>(R.id.bubble_text)!!.text.toString()
        // The actual text is the assertion message, so a failure shows what was rendered.
        assertTrue(text, "report.pdf" in text && "2.00MB" in text)
    }

    @Test
    fun uploadProgressShowsUntilTheFileIsSent() {
        // A real live-chat handler with an engine from the default factory, in place of
        // ElementsHandler.
        val live = BoldChatUIHandler(activity, ChatEngineFactory.Default().create(activity, BoldEngine::class.java))
        list = open(live)
        // fragments.last() is the fragment just added for the live handler, not the one opened at
        // field initialisation.
        val uploads = activity.supportFragmentManager.fragments.last().requireView().findViewById<TextView>(R.id.chat_uploads)!!
        val file = FileUploadInfo("notes.txt", "text/plain", 11)
        live.handleEvent("upload", UploadEvent(0, file))
        live.handleEvent("upload", UploadEvent(40, file))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, uploads.visibility)
        // After progress 0 and then 40, only the latest value is shown, as "name: percent%".
        assertEquals("notes.txt: 40%", uploads.text.toString())

        // A result that carries the file and no error turns into a chat row, and the progress view
        // is hidden again.
        live.handleEvent("upload", UploadEvent(UploadResult(file)))
        assertTrue(rows().single().texts().any { "notes.txt" in it })
        assertEquals(View.GONE, uploads.visibility)
    }

    @Test
    fun uploadFailureWithoutTheFileIsTaken() {
        val live = BoldChatUIHandler(activity, ChatEngineFactory.Default().create(activity, BoldEngine::class.java))
        list = open(live)
        // A result with no file and an NRError must add no row at all.
        live.handleEvent("upload", UploadEvent(UploadResult(null, NRError("upload_error", "500", "upload failed"))))
        assertEquals(emptyList<View>(), rows())
    }

    @Test
    fun aCardSwipedPastAndReusedLeavesItsImageUnclickable() {
        // Five cards with empty descriptions, so each card's only text is its title.
        handler.injectElement(CarouselChatElement(1L, "Cards", scope, items = (1..5).mapTo(arrayListOf()) { MultiAnswerItem("Card $it", "") }))
        val cards = rows().single().all(CarouselItemsView::class.java).single()
        // Each scroll moves the inner carousel list by one full width; four moves reach the fifth
        // card, at position 4.
        repeat(4) { cards.scrollBy(cards.width, 0) }
        val card = cards.findViewHolderForAdapterPosition(4)!!.itemView
        assertEquals(listOf("Card 5"), card.texts())
        assertFalse(card.findViewById<View>(R.id.c_item_thumb)!!.isClickable)
    }

    /**
     * Collects every view of the given type, depth-first. The search does not go inside a view
     * once it matches.
     */
    private fun <T : View> View.all(type: Class<T>): List<T> =
        if (type.isInstance(this)) listOf(type.cast(this)!!)
        else (this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all(type) } }.orEmpty()

    @Test
    fun longAnswerIsShortenedUntilReadMoreIsClicked() {
        // Sets the read-more threshold to 12 through the provider, applied by hostUses.
        hostUses(ChatUIProvider(activity).apply { chatElementsUIProvider.incomingUIProvider.readmoreUIProvider.readmoreConfig.threshold = 12 })
        handler.injectElement(OptionsChatElement(2, 1L, "Your parcel arrives tomorrow.", scope))
        val text = rows().single().findViewById<TextView>(R.id.bubble_text)!!
        // The expected text is the first 12 characters, "Your parcel ", followed by "… Read more".
        assertEquals("Your parcel … Read more", text.text.toString())
        (text.text as Spanned).getSpans(0, text.length(), ClickableSpan::class.java).last().onClick(text)
        assertEquals("Your parcel arrives tomorrow.", text.text.toString())
    }

    @Test
    fun daysGetDateHeadersAndProviderStylesAreShown() {
        hostUses(ChatUIProvider(activity).apply {
            setEnabled("DatestampDisplay", true)
            // The incoming configure hook sets red text, which is checked on the first bubble.
            chatElementsUIProvider.incomingUIProvider.setConfigure { it.apply { setTextStyle(StyleConfig(textColor = Color.RED)) } }
        })
        // One day in milliseconds, 24 × 60 × 60 × 1000.
        val day = 86_400_000L
        // The first two timestamps fall on day 10, one and two seconds in; the third falls on day
        // 11.
        handler.injectElement(OptionsChatElement(2, 10 * day + 1000, "First", scope))
        handler.injectElement(OptionsChatElement(2, 10 * day + 2000, "Second", scope))
        handler.injectElement(OptionsChatElement(2, 11 * day + 1000, "Next day", scope))
        val rows = rows()
        // Two date headers plus three bubbles gives five rows.
        assertEquals(5, rows.size)
        // The pattern is a header, two bubbles for day 10, a header, then the day-11 bubble;
        // header rows have no bubble_text.
        assertEquals(listOf(false, true, true, false, true), rows.map { it.findViewById<View>(R.id.bubble_text) != null })
        // rows[1] is the bubble "First", coloured by the provider's style.
        assertEquals(Color.RED, rows[1].findViewById<TextView>(R.id.bubble_text)!!.currentTextColor)
    }

    @Test
    fun chatStoredAndRestored() {
        val storage = MapElementStorage()
        val host = object : ChatElementListener {
            override fun onStore(element: StorableChatElement) = storage.store(element.id, element)
            // Every fetch is answered at once with storage.getRange(from, -1), whatever the
            // direction.
            override fun onFetch(from: Int, direction: Int, callback: HistoryCallback) = callback.onReady(from, direction, storage.getRange(from, -1))
        }
        handler.setChatElementListener(host)
        handler.injectElement(OptionsChatElement(2, 1000L, "Welcome", scope, persistentOptions = yesNo))
        handler.injectElement(OutgoingStatement("Hello", 2000L, scope))
        handler.injectElement(CarouselChatElement(3000L, "Cards", scope, items = arrayListOf(MultiAnswerItem("Red", "A red card"))))
        // This snapshot holds each row's texts, to compare with the restored chat.
        val before = rows().map { it.texts() }

        // A second handler with the same host listener, opened on the same activity, must rebuild
        // the chat from storage.
        val restored = ElementsHandler(activity).apply { setChatElementListener(host) }
        list = open(restored)
        val deadline = System.currentTimeMillis() + 5000
        // Polls for up to five seconds, each rows() call idling the looper, until as many rows as
        // before appear. The assert below runs even if the deadline passed.
        while (rows().size < before.size && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(before, rows().map { it.texts() })
    }

    @Test
    fun storedPageComesBackInTheOrderStored() {
        val storage = MapElementStorage()
        val host = object : ChatElementListener {
            override fun onStore(element: StorableChatElement) = storage.store(element.id, element)
            // The host gives back its stored elements two at a time.
            override fun onFetch(from: Int, direction: Int, callback: HistoryCallback) = callback.onReady(from, direction, storage.getRange(from, -1).take(2))
        }
        handler.setChatElementListener(host)
        // The ids "b", "c", "a" do not follow the order the elements were stored in, so sorting by
        // id would give the wrong order.
        listOf("b" to "First", "c" to "Second", "a" to "Third").forEachIndexed { i, (id, text) ->
            handler.injectElement(OutgoingStatement(text, 1000L * (i + 1), scope).apply { sId = id })
        }
        assertEquals(3, rows().size)

        list = open(ElementsHandler(activity).apply { setChatElementListener(host) })
        val deadline = System.currentTimeMillis() + 5000
        while (rows().size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(10)
        // Only two of the three elements come back, through take(2), and they come back as the
        // first two stored.
        assertEquals(listOf("First", "Second"), rows().map { it.findViewById<TextView>(R.id.bubble_text)!!.text.toString() })
    }
}
