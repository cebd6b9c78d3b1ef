/*
 * Index and lookup helpers over chat element lists, most of which search from the end so that the
 * latest matching element wins. Backward searches start a list iterator past the last item. After
 * each previous(), they take nextIndex(), which is the index of the element just returned.
 */
package com.daldario.cloud.ui.structure.elements

import kotlin.collections.removeAll

internal fun List<ChatElement>.indexOfLast(timestamp: Long): Int {
    val iterator = this.listIterator(this.size)
    while(iterator.hasPrevious()) {
        val elem = iterator.previous()
        // With three elements, the first previous() returns index 2, and nextIndex() then reports
        // 2.
        if (elem.timestamp() == timestamp) return iterator.nextIndex()
    }
    return -1
}

/**
 * Only the last element of the given type is checked. If an earlier element of that type has the
 * id, the result is still -1.
 */
internal fun List<ChatElement>.indexOfLast(id: String, type: Int): Int {
    val lastOfType = findIndexedLastElement { it.elementType() == type }
    return if(lastOfType?.second?.eId == id) { lastOfType.first } else -1
}

internal fun List<ChatElement>.indexOfLast(id: String): Int {
    val iterator = this.listIterator(this.size)
    while(iterator.hasPrevious()) {
        val elem = iterator.previous()
        if (elem.eId == id) return iterator.nextIndex()
    }
    return -1
}

internal fun List<ChatElement>.findIndexedLastElement(
    predicate: (ChatElement) -> Boolean
): Pair<Int, ChatElement>? {
    val iterator = this.listIterator(this.size)
    while (iterator.hasPrevious()) {
        val elem = iterator.previous()
        if (predicate(elem)) {
            val index = iterator.nextIndex()
            return index to this[index]
        }
    }
    return null
}

/**
 * Searches from the front and returns the first match with its index, or null.
 */
internal fun List<ChatElement>.findIndexedElement(predicate: (ChatElement) -> Boolean): Pair<Int, ChatElement>? {
    for ((index, elem) in this.withIndex()) {
        if (predicate(elem)) return index to this[index]
    }

    return null
}

internal fun List<ChatElement>.findIndexedLastElement(
    timestamp: Long
): Pair<Int, ChatElement>? = findIndexedLastElement { elem -> elem.timestamp() == timestamp }

internal fun List<ChatElement>.findIndexedLastElement(
    id: String
): Pair<Int, ChatElement>? = findIndexedLastElement { elem -> elem.eId == id }

/**
 * Removes every matching element in place.
 */
internal fun ArrayList<ChatElement>.clean(predicate: (ChatElement) -> Boolean) {
    this.removeAll(predicate)
}

internal fun List<ChatElement>.findAll(predicate: (ChatElement) -> Boolean): List<ChatElement> {
    val items = mutableListOf<ChatElement>()
    for (elem in this) {
        if (predicate(elem)) items.add(elem)
    }
    return items
}
