package com.daldario.cloud.ui.adapter

import com.daldario.cloud.core.utils.isSameDay
import com.daldario.cloud.ui.structure.elements.ChatElement
import com.daldario.cloud.ui.structure.elements.DatestampHeader
import com.daldario.cloud.ui.utils.RecordListLiveData

/**
 * Makes the repository's changes, and puts a date header before an element that starts a new day.
 */
class DatestampRepositoryAdapter(
    private val formatter: (Long) -> String,
    liveChatData: RecordListLiveData<ChatElement>
) : ChatRepositoryAdapter by ChatRepositoryAdapter.DummyAdapter(liveChatData) {

    override fun add(index: Int, chatElement: ChatElement) {
        val header = headerBefore(index, chatElement)
        header?.let { liveChatData.add(index, it) }
        liveChatData.add(if (header != null) index + 1 else index, chatElement)
    }

    override fun addAll(elements: List<ChatElement>) {
        elements.forEach { add(liveChatData.value?.size ?: 0, it) }
    }

    override fun addAll(index: Int, elements: List<ChatElement>) {
        elements.forEachIndexed { offset, element -> add(index + offset, element) }
    }

    /** A header for the element's day, unless the element before it is of the same day. */
    private fun headerBefore(index: Int, element: ChatElement): DatestampHeader? {
        if (element is DatestampHeader) return null
        val previous = liveChatData.value?.take(index)?.lastOrNull()
        if (previous != null && isSameDay(previous.timestamp, element.timestamp)) return null
        return DatestampHeader(element.timestamp, formatter(element.timestamp), element.scope)
    }
}
