/*
 * Declares the adapter that a chat repository sends its edits to. The adapter holds the shared
 * live list of chat elements. DummyAdapter writes each edit straight into that RecordListLiveData.
 */
package com.daldario.cloud.ui.adapter

import com.daldario.cloud.core.utils.lazyM
import com.daldario.cloud.ui.structure.elements.ChatElement
import com.daldario.cloud.ui.utils.RecordList
import com.daldario.cloud.ui.utils.RecordListLiveData

interface ChatRepositoryAdapter : ChatRepository {
    /**
     * This is settable so that a repository can hand its own live list to the adapter it uses.
     */
    override var liveChatData: RecordListLiveData<ChatElement>

    /**
     * removes the last [count] elements
     */
    fun removeLast(count: Int) {}

    /**
     * If no live list is given, a new empty one is created.
     */
    class DummyAdapter(override var liveChatData: RecordListLiveData<ChatElement> = RecordListLiveData()) :
        ChatRepositoryAdapter {
        /**
         * The adapter names itself as its own repository adapter.
         */
        override var repositoryAdapter: ChatRepositoryAdapter by lazyM { this }

        override fun getAt(index: Int): ChatElement? = liveChatData.value?.getAt(index)

        /**
         * The predicate is ignored here, because ChatElementRepository checks it before it calls
         * this method.
         */
        override fun removeAt(index: Int, predicate: ((ChatElement) -> Boolean)?) {
            liveChatData.removeAt(index)
        }

        override fun remove(element: ChatElement) {
            liveChatData.remove(element)
        }

        override fun removeAll(elements: Collection<ChatElement>) {
            liveChatData.removeAll(elements)
        }

        override fun removeLast(count: Int) {
            liveChatData.removeLast(count)
        }

        override fun add(index: Int, chatElement: ChatElement) {
            liveChatData.add(index, chatElement)
        }

        override fun addAll(elements: List<ChatElement>) {
            liveChatData.addAll(elements)
        }

        override fun addAll(index: Int, elements: List<ChatElement>) {
            liveChatData.addAll(index, elements)
        }

        /**
         * A null newElement leaves the list unchanged and returns false; otherwise the element is
         * stored at the index and true is returned.
         */
        override fun set(index: Int, newElement: ChatElement?): Boolean = newElement?.let { safe -> liveChatData.set(index, safe)
            true
        } ?: false

        /**
         * The whole value is replaced with a new RecordList built from elements, rather than
         * editing the current list.
         */
        override fun refresh(elements: List<ChatElement>) {
            liveChatData.value = RecordList(elements)
        }
    }
}
