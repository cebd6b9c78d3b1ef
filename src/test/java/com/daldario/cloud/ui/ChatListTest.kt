/*
 * Robolectric tests of the rules the chat's list keeps as a handler's elements reach the screen:
 * order, duplicates, sticky rows, status, removal and batch changes. ListHandler uses a dummy
 * engine and gives tests removeElement, requestChatData and a producer they can replace. init adds
 * the handler's ChatFragment to a fresh activity and keeps its list. rows() reads bubble texts
 * with their statuses, while shown() lays the list out and reads every row, including date headers
 * and the loading row. Later tests swap in a host's ChatViewAdapter or StickyHeaderChatAdapter, or
 * a recording ChatDataProducer, to check loading rows, headers and history requests.
 */
package com.daldario.cloud.ui

import android.app.Application
import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.Notification
import com.daldario.cloud.integration.core.ChatEngine
import com.daldario.cloud.integration.core.IncomingStatement
import com.daldario.cloud.integration.core.OutgoingStatement
import com.daldario.cloud.integration.core.configuration.ChatSettings
import com.daldario.cloud.integration.core.history.ChatDataProducer
import com.daldario.cloud.integration.core.history.ChatDataRequest
import com.daldario.cloud.integration.core.history.ChatDataRequest.RequestReason.InitialRequest
import com.daldario.cloud.integration.core.history.ChatDataRequest.RequestReason.UserRequest
import com.daldario.cloud.integration.core.history.ChatDataResponse
import com.daldario.cloud.ui.adapter.ChatRecyclerAdapter
import com.daldario.cloud.ui.adapter.ChatViewAdapter
import com.daldario.cloud.ui.adapter.SimpleDatestampFormatFactory
import com.daldario.cloud.ui.adapter.StickyHeaderChatAdapter
import com.daldario.cloud.ui.fragments.ChatFragment
import com.daldario.cloud.ui.structure.configuration.ChatUIProvider
import com.daldario.cloud.ui.structure.configuration.ConfigurationRepository
import com.daldario.cloud.ui.structure.elements.ChatElement
import com.daldario.cloud.ui.structure.elements.ChatUIElementController
import com.daldario.cloud.ui.structure.elements.ElementControllerFactory
import com.daldario.cloud.ui.structure.elements.StickySystemElement
import com.daldario.cloud.ui.structure.handlers.BaseChatUIHandler
import com.galdedex.dx.react.modules.daldarioCloud.DaldarioCloudActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The rules of the chat's list, as a handler's elements come on screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatListTest {

    /** A chat without an engine: the elements are put in by the test, as an engine's events would. */
    class ListHandler(context: Context) : BaseChatUIHandler(context) {
        override val scope = StatementScope.AsyncScope
        override val engine = ChatEngine.DummyEngine()
        override fun isLiveChat() = false
        override fun updateConfigurations(chatSettings: ChatSettings, uiProvider: ChatUIProvider?) {}
        fun remove(id: String) = removeElement(id)
        /**
         * Tests replace this before calling ask, and getChatDataProducer hands it to the base
         * handler.
         */
        var producer: ChatDataProducer = ChatDataProducer.Default()
        override fun getChatDataProducer() = producer
        /**
         * Returns the request made, so its requestStatus and response can be checked.
         */
        fun ask(reason: ChatDataRequest.RequestReason) = requestChatData(reason)
    }

    private val activity = Robolectric.buildActivity(DaldarioCloudActivity::class.java).setup().get()
    private val handler = ListHandler(activity)
    private val list: RecyclerView

    init {
        val fragment = ChatFragment.newInstance(handler)
        activity.supportFragmentManager.beginTransaction().add(com.galdedex.dx.R.id.chat_container, fragment).commitNow()
        // The fragment is committed before this line, so its view and list already exist.
        list = fragment.requireView().findViewById<RecyclerView>(R.id.chat_list)!!
    }

    private fun rows(): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        return list.bubbleRows()
    }

    /** The controllers of the rows of an adapter a host puts on the chat's list, as the chat screen makes them. */
    private val controllers = ElementControllerFactory {
        // Each controller gets a fresh ConfigurationRepository with default settings and a
        // provider for this activity. The last lambda returns the fallback when there is one, and
        // otherwise the id.
        ChatUIElementController(ConfigurationRepository(ChatSettings(), ChatUIProvider(activity)), {}, { id, fallback -> fallback ?: id })
    }

    /** Each row the list shows: a bubble's or a date header's text, "…" for the loading row. */
    private fun shown(): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        list.measure(0, 0)
        // A 1920-pixel height is enough for the few rows these adapter tests show.
        list.layout(0, 0, 1080, 1920)
        return (0 until list.adapter!!.itemCount).map { position ->
            val row = list.findViewHolderForAdapterPosition(position)!!.itemView
            (row.findViewById<TextView>(R.id.bubble_text) ?: row.findViewById(R.id.header_text))?.text?.toString() ?: "…"
        }
    }

    /**
     * Wraps an incoming statement as a list element; the default timestamp is 1000.
     */
    private fun incoming(text: String, timestamp: Long = 1000L) =
        ChatElement.toElement(IncomingStatement(text, timestamp, StatementScope.AsyncScope))

    @Test
    fun insertKeepsOrderDuplicatesOutAndStickyLast() {
        val waiting = StickySystemElement(arrayListOf("on_chat_accepted"), "Waiting", StatementScope.AsyncScope)
        handler.injectElement(waiting)
        val hello = IncomingStatement("Hello", StatementScope.AsyncScope)
        handler.injectElement(hello)
        handler.injectElement(hello)
        handler.injectElement(OutgoingStatement("Hi", StatementScope.AsyncScope))
        // The sticky row, injected first, stays last; the second "Hello" is not added; and a fresh
        // outgoing statement shows "Sending…".
        assertEquals(listOf("Hello", "Hi [Sending…]", "Waiting"), rows())
    }

    @Test
    fun statusUpdatesTheBubble() {
        val sent = OutgoingStatement("Hi", StatementScope.AsyncScope)
        handler.injectElement(sent)
        // Status 1 shows as "Delivered", and -3 below shows as "Not sent".
        handler.updateStatus(sent, 1)
        assertEquals(listOf("Hi [Delivered]"), rows())
        handler.updateStatus(sent, -3)
        assertEquals(listOf("Hi [Not sent]"), rows())
    }

    @Test
    fun removeByIdAndByNotice() {
        val first = IncomingStatement("One", StatementScope.AsyncScope)
        handler.injectElement(first)
        handler.injectElement(IncomingStatement("Two", StatementScope.AsyncScope))
        handler.injectElement(StickySystemElement(arrayListOf("on_chat_accepted"), "Waiting", StatementScope.AsyncScope))
        // Removal is by the statement's sId.
        handler.remove(first.sId)
        assertEquals(listOf("Two", "Waiting"), rows())
        // A notification named "on_chat_accepted" removes the sticky row that listed that name.
        handler.handleEvent("notification", com.daldario.cloud.integration.core.NotificationEvent(Notification("on_chat_accepted")))
        assertEquals(listOf("Two"), rows())
    }

    @Test
    fun droppingTheLastMatchesKeepsWhatFollowsAnEarlierMatch() {
        handler.injectElement(IncomingStatement("One", StatementScope.AsyncScope))
        handler.injectElement(OutgoingStatement("Hi", StatementScope.AsyncScope))
        handler.injectElement(IncomingStatement("Two", StatementScope.AsyncScope))
        rows()
        // Only the trailing incoming "Two" goes. "One" is incoming too but stays, because the
        // outgoing "Hi" follows it.
        handler.chatRepository.dropLastWhile { it.elementType() == ChatElement.IncomingElement }
        assertEquals(listOf("One", "Hi [Sending…]"), rows())
    }

    @Test
    fun batchesKeepTheListsRules() {
        handler.injectElement(IncomingStatement("One", StatementScope.AsyncScope))
        rows()
        // addAll below applies this predicate, so "Spam" is rejected and "Two" is added.
        handler.chatRepository.liveChatData.value!!.insertionPredicate = { it.content != "Spam" }
        handler.chatRepository.addAll(listOf(incoming("Spam"), incoming("Two")))
        val waiting = StickySystemElement(arrayListOf("on_chat_accepted"), "Waiting", StatementScope.AsyncScope).apply { setRemovable() }
        handler.injectElement(waiting)
        handler.injectElement(waiting)
        // Unlike the duplicate "Hello" earlier, this removable sticky element is shown twice when
        // injected twice.
        assertEquals(listOf("One", "Two", "Waiting", "Waiting"), rows())
        // removeAll clears both copies of the element.
        handler.chatRepository.repositoryAdapter.removeAll(listOf(waiting))
        assertEquals(listOf("One", "Two"), rows())
    }

    /** A host's ChatViewAdapter on the chat's list: its loading row, and a refresh after an element changed. */
    @Test
    fun viewAdapterShowsItsLoadingRowAndRedrawsOnRefresh() {
        val adapter = ChatViewAdapter(controllers)
        list.adapter = adapter
        val one = incoming("One")
        adapter.amend(listOf(one, incoming("Two")))
        // amend replaces the adapter's elements, and the list is redrawn only after
        // notifyDataSetChanged.
        adapter.notifyDataSetChanged()
        adapter.updateLoading(true, 2)
        // With updateLoading(true, 2), the loading row appears at index 2, after the two elements.
        assertEquals(listOf("One", "Two", "…"), shown())
        adapter.amend(listOf(one))
        adapter.notifyDataSetChanged()
        adapter.updateLoading(false)
        assertEquals(listOf("One"), shown())
        one.content = "One, edited"
        // Changing content alone does not redraw the row; refresh(0) rebinds position 0 with the
        // new text.
        adapter.refresh(0)
        assertEquals(listOf("One, edited"), shown())
    }

    /** A StickyHeaderChatAdapter made from the chat's list holding only a sticky element: each new day's header goes after the rows shown. */
    @Test
    fun stickyHeaderAdapterPutsANewDayAfterTheRowsShown() {
        handler.injectElement(StickySystemElement(arrayListOf("on_chat_accepted"), "Waiting", StatementScope.AsyncScope))
        assertEquals(listOf("Waiting"), rows())
        // The header adapter wraps the chat's existing adapter, so it starts with the same
        // "Waiting" row.
        val adapter = StickyHeaderChatAdapter(list.adapter as ChatRecyclerAdapter, controllers).setDatestampHeaderLayout(R.layout.chat_header_view)
        list.adapter = adapter
        assertEquals(listOf("Waiting"), shown())
        val day = 86_400_000L
        val date = SimpleDatestampFormatFactory()
        adapter.addElement(incoming("Hello", 10 * day))
        // A day's first element brings its date header, and both go before the sticky row.
        assertEquals(listOf(date.formatDate(10 * day), "Hello", "Waiting"), shown())
        adapter.addElement(incoming("Next day", 11 * day))
        // Day 11 gets its own header; the day-10 header and "Hello" stay first and the sticky row
        // stays last.
        assertEquals(listOf(date.formatDate(10 * day), "Hello", date.formatDate(11 * day), "Next day", "Waiting"), shown())
    }

    @Test
    fun runningHistoryRequestCancelsAnotherAsBusyAndMoreIsAskedAtTheTop() {
        val asked = ArrayList<ChatDataRequest>()
        handler.producer = object : ChatDataProducer {
            override var onChatDataResponse: ((ChatDataRequest) -> Unit)? = null
            // Only records each request and never answers, so the first request stays running.
            override fun produceChatData(chatDataRequest: ChatDataRequest) = asked.add(chatDataRequest)
        }
        val running = handler.ask(InitialRequest)
        // While a request is running, a second one is canceled as busy and never reaches the
        // producer.
        assertEquals(ChatDataRequest.RequestStatus.CanceledBusy, handler.ask(UserRequest).requestStatus)
        // hasMore = true is what lets the list ask for more later.
        running.response = ChatDataResponse(emptyList(), hasMore = true)
        handler.producer.onChatDataResponse!!(running)
        // Thirty rows are more than a 1920-pixel list shows, so the list can scroll.
        repeat(30) { handler.injectElement(IncomingStatement("Line $it", StatementScope.AsyncScope)) }
        shadowOf(Looper.getMainLooper()).idle()
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        // Scrolling far past the top is what makes the list ask for more, as the UserRequest.
        list.scrollBy(0, -100_000)
        // Two requests reached the producer: the initial one and the one from scrolling; the
        // busy-canceled request is not among them.
        assertEquals(listOf(InitialRequest, UserRequest), asked.map { it.reason })
    }
}
