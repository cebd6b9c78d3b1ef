package com.daldario.cloud.ui.adapter

import android.annotation.SuppressLint
import android.util.Log
import com.daldario.cloud.ui.structure.elements.ChatElement
import com.daldario.cloud.ui.structure.elements.StickyElement
import com.daldario.cloud.ui.structure.elements.findIndexedElement
import com.daldario.cloud.ui.structure.elements.findIndexedLastElement
import com.daldario.cloud.ui.utils.RecordList
import com.daldario.cloud.ui.utils.RecordListLiveData

/**
 * centralize all transactions on LiveData<RecordList<ChatElement>>,
 * expose methods which operates with data (of this Livedata)
 *
 * add pre add hook, can be used for pre checks ie. check, is element already exists to not raise duplicates
 */
internal class ChatElementRepository : ChatRepository {
    private val logTag = "ChatElementRepository"

    override val liveChatData: RecordListLiveData<ChatElement> = RecordListLiveData(logTag)

    /**
     * Assigning an adapter hands it this repository's LiveData, so both operate on the same list.
     */
    override var repositoryAdapter: ChatRepositoryAdapter = ChatRepositoryAdapter.DummyAdapter(liveChatData)
            set(value) {
                field = value
                value.liveChatData = liveChatData
            }

    override var loadPrecedingChatData: () -> Unit = {}

    // non removable elements are accepted only when no element with the same eId exists yet
    var addPredicate: (ChatElement) -> Boolean = { it.isRemovable() || !chatData().reversed().map { element -> element.eId }.contains(it.eId) }

    fun count() = chatData().size

    /**
     * A LiveData holding null is treated as an empty list.
     */
    private fun chatData() = liveChatData.value ?: RecordList<ChatElement>()

    override fun getAt(index: Int): ChatElement? = chatData().getAt(index)

    @SuppressLint("LogNotTimber")
    @Synchronized
    override fun removeAt(index: Int, predicate: ((ChatElement) -> Boolean)?) {
        // An out-of-range index is ignored. A predicate that rejects the element cancels the
        // removal.
        if (index in chatData().indices) {
            getAt(index)?.let { chatElement ->
                predicate?.let { safePredicate ->
                    if (!safePredicate(chatElement)) return
                }
                repositoryAdapter.removeAt(index)
                Log.d(logTag, "item removed on $index")
            }
        }
    }

    override fun remove(element: ChatElement) {
        repositoryAdapter.remove(element)
    }

    override fun remove(id: String) {
        // Only the last element with this id is removed.
        chatData().findIndexedLastElement(id)?.let {
            repositoryAdapter.removeAt(it.first)
        }
    }

    @SuppressLint("LogNotTimber")
    override fun add(chatElement: ChatElement) {
        if (!addPredicate(chatElement)) return
        // Sticky elements stay at the end. For [a, b, S1, S2], a sticky element goes to index 4
        // and any other element to index 2.
        val insertIndex = when (chatElement) {
            is StickyElement -> chatData().size
            else -> chatData().dropLastWhile { it is StickyElement }.size
        }
        Log.d(logTag,"inserting element on $insertIndex")
        repositoryAdapter.add(insertIndex, chatElement)
    }

    /**
     * adds element at index, or appends it when index is out of range
     */
    @SuppressLint("LogNotTimber")
    override fun add(index: Int, chatElement: ChatElement) {
        if (!addPredicate(chatElement)) return
        // With size 3, index 5 becomes 3 (append). Sticky ordering is not applied here.
        val insertIndex = if(index in chatData().indices) index else chatData().size
        repositoryAdapter.add(insertIndex, chatElement)
    }

    override fun addAll(elements: List<ChatElement>) {
        // The predicate checks against the current data only, so elements within one batch are not
        // compared with each other.
        repositoryAdapter.addAll(elements.filter { addPredicate(it) })
    }

    override fun addAll(index: Int, elements: List<ChatElement>) {
        // The index is passed on without a range check.
        repositoryAdapter.addAll(index, elements.filter { addPredicate(it) })
    }

    override fun find(predicate: ((ChatElement) -> Boolean)?): Pair<Int, ChatElement>? = predicate?.let { safePredicate -> chatData().findIndexedElement { element -> safePredicate(element) } }
    override fun findLast(predicate: ((ChatElement) -> Boolean)?): Pair<Int, ChatElement>? = predicate?.let { safePredicate -> chatData().findIndexedLastElement { element -> safePredicate(element) } }

    /**
     * replaces the element matching id with newElement,
     * OR:
     * sets the found element again when newElement is null
     */
    override fun set(id: String, newElement: ChatElement?): Boolean = find { it.eId == id }?.let { (index, element) ->
        Log.e("ChatFragment", "updateElement: element was found, activating set()")
        set(index, newElement ?: element)
        // The found index is always in range, and the fallback element is never null.
        true
    } ?: run {
        Log.e("ChatFragment","updateElement: element was not found")
        false
    }

    /**
     * An out-of-range index returns false without touching the adapter.
     */
    override fun set(index: Int, newElement: ChatElement?): Boolean = if(index in chatData().indices) {
        repositoryAdapter.set(index, newElement)
        true
    } else false

    override fun remove(predicate: (ChatElement) -> Boolean) {
        repositoryAdapter.removeAll(chatData().filter { predicate(it) })
    }

    override fun dropLastWhile(predicate: (ChatElement) -> Boolean) {
        // The count is the trailing run of matches. With size 5 and the last 2 matching, the last 2
        // are removed. With no match at the end, 0 are removed.
        val count = chatData().takeLastWhile(predicate).size
        repositoryAdapter.removeLast(count)
    }

    override fun refresh(elements: List<ChatElement>) {
        repositoryAdapter.refresh(elements)
    }
}
