package com.daldario.cloud.ui.adapter

import com.daldario.cloud.ui.structure.elements.ChatElement
import com.daldario.cloud.ui.utils.RecordListLiveData

/**
 * The elements of a chat's list. Its changes go through the LiveData, whose observers (the chat
 * screen's list) read what changed from the list's last record. Every member does nothing unless
 * implemented.
 */
interface ChatRepository {
    val liveChatData: RecordListLiveData<ChatElement>

    /** Where the changes are made; it may add rows of its own, such as date headers. */
    var repositoryAdapter: ChatRepositoryAdapter

    /** Loads the elements before the first one shown. */
    var loadPrecedingChatData: () -> Unit
        get() = {}
        set(_) {}

    fun getAt(index: Int): ChatElement? = null

    /** Removes the element at the index, if the predicate (when given) accepts it. */
    fun removeAt(index: Int, predicate: ((ChatElement) -> Boolean)? = null) {}

    fun remove(element: ChatElement) {}

    fun remove(id: String) {}

    fun remove(predicate: (ChatElement) -> Boolean) {}

    fun removeAll(elements: Collection<ChatElement>) {}

    fun add(chatElement: ChatElement) {}

    fun add(index: Int, chatElement: ChatElement) {}

    fun addAll(elements: List<ChatElement>) {}

    fun addAll(index: Int, elements: List<ChatElement>) {}

    /** The first element the predicate accepts, with its index. */
    fun find(predicate: ((ChatElement) -> Boolean)?): Pair<Int, ChatElement>? = null

    /** The last element the predicate accepts, with its index. */
    fun findLast(predicate: ((ChatElement) -> Boolean)?): Pair<Int, ChatElement>? = null

    /** Replaces the element of the id; true when it was there. */
    fun set(id: String, newElement: ChatElement?): Boolean = false

    fun set(index: Int, newElement: ChatElement?): Boolean = false

    /** Removes the elements at the end that the predicate accepts, up to the last one it rejects. */
    fun dropLastWhile(predicate: (ChatElement) -> Boolean) {}

    /** Replaces all the elements. */
    fun refresh(elements: List<ChatElement>) {}

    /**
     * The repository of a chat without a screen: it keeps nothing.
     */
    class DummyRepository : ChatRepository {
        override val liveChatData = RecordListLiveData<ChatElement>()
        override var repositoryAdapter: ChatRepositoryAdapter = ChatRepositoryAdapter.DummyAdapter(liveChatData)
    }
}
