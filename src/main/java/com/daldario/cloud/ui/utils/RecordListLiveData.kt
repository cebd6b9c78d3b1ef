package com.daldario.cloud.ui.utils

import android.util.Log
import androidx.lifecycle.MutableLiveData

/**
 * Holds the change a list went through last, so that its observers update only that part.
 */
interface RecordDataStorage<R> {
    var lastActionRecord: ActionRecord<R>?
}

/** A change: its kind ("put", "update", "remove", "clear") and what it touched. */
open class ActionRecord<R>(val action: String, val record: R)

/** A change of a range of indices; an index below 0 gives an empty range (positions unknown). */
class RangeAction(action: String, range: IntRange) : ActionRecord<IntRange>(action, range) {
    constructor(action: String, index: Int) : this(action, if (index < 0) IntRange.EMPTY else index..index)
    constructor(record: Pair<String, IntRange>) : this(record.first, record.second)
}

/**
 * A LiveData of a [RecordList]: each change is made on the list and then published, so the
 * observers read what changed from the list's lastActionRecord. Changes run on the main thread.
 */
open class RecordListLiveData<T>(private val tag: String = "RecordListLiveData") : MutableLiveData<RecordList<T>>() {

    private fun change(action: RecordList<T>.() -> Unit) {
        val list = value ?: RecordList()
        list.action()
        Log.v(tag, "${list.lastActionRecord?.action}: ${list.lastActionRecord?.record}")
        value = list
    }

    fun removeAt(index: Int) = change { if (index in indices) removeAt(index) }

    fun remove(element: T) = change { remove(element) }

    fun removeAll(elements: Collection<T>) = change { removeAll(elements) }

    fun removeLast(count: Int) = change { dropLast(count) }

    fun add(index: Int, element: T) = change { add(index, element) }

    fun addAll(elements: List<T>) = change { addAll(elements) }

    fun addAll(index: Int, elements: List<T>) = change { addAll(index, elements) }

    fun set(index: Int, element: T) = change { set(index, element) }
}
