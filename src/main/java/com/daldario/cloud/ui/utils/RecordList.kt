/*
 * An ArrayList that records its last change as a RangeAction: put, remove, update or clear, with
 * an index or an index range, or null when a call changed nothing. Insertions drop null elements
 * and any element the insertionPredicate rejects, so callers read lastActionRecord right after
 * each change to learn what happened.
 */
package com.daldario.cloud.ui.utils

open class RecordList<T> : ArrayList<T>, RecordDataStorage<IntRange> {

  override var lastActionRecord: ActionRecord<IntRange>? = null
  /**
   * When set, an element is added only if this returns true; when null, every non-null element is
   * accepted.
   */
  var insertionPredicate: ((T) -> Boolean)? = null

  constructor() : super()

  constructor(elements: Collection<T>?) : super() {
    elements?.let { addAll(it) }
  }

  override val size: Int
    get() = super.size

  override fun add(index: Int, element: T) {
    val oldSize = size
    if (element != null && insertionPredicate?.invoke(element) != false) {
      super.add(index, element)
      if (size > oldSize) lastActionRecord = RangeAction("put", index)
    } else lastActionRecord = null
  }

  override fun add(element: T): Boolean {
    val accepted = element != null && insertionPredicate?.invoke(element)?.not() != true
    return if (accepted) {
      super.add(element).also {
        if (it) lastActionRecord = RangeAction("put", size - 1)
      }
    } else {
      lastActionRecord = null
      false
    }
  }

  override fun addAll(elements: Collection<T>): Boolean = addAll(size, elements)

  override fun addAll(index: Int, elements: Collection<T>): Boolean {
    // As in add, null elements and those the predicate rejects are not added.
    val accepted = elements.filter { it != null && insertionPredicate?.invoke(it) != false }
    val result = super.addAll(index, accepted)
    // Example: index 3 with four accepted elements records put over 3 until 7.
    lastActionRecord = if (result) RangeAction("put" to (index until (index + accepted.size))) else null
    return result
  }

  override fun remove(element: T): Boolean {
    return indexOf(element).let {
      when {
        it > -1 -> removeAt(it).let { true }
        else -> {
          lastActionRecord = null
          false
        }
      }
    }
  }

  override fun removeAll(elements: Collection<T>): Boolean {
    // A single element held once goes through remove so its index is recorded. Otherwise the
    // removed indices may be scattered, so -1 is recorded; a removal of nothing records null.
    if (elements.size == 1 && indexOf(elements.first()) == lastIndexOf(elements.first())) return remove(elements.first())
    // Example: for [a, b, a], removeAll([a]) finds a at 0 and 2, so the call reaches this line and
    // records -1.
    return super.removeAll(elements.toSet()).also { lastActionRecord = if (it) RangeAction("remove", -1) else null }
  }

  override fun removeAt(index: Int): T {
    lastActionRecord = RangeAction("remove", index)
    return super.removeAt(index)
  }

  override fun removeRange(fromIndex: Int, toIndex: Int) {
    lastActionRecord = RangeAction("remove" to (fromIndex until toIndex))
    return super.removeRange(fromIndex, toIndex)
  }

  fun dropLast(n: Int) {
    // Example: size 5 with n 2 gives 3..4; n 0 gives the empty range 5..4 and records null; n 10
    // is clamped to 0..4.
    val range = IntRange(size.minus(n).coerceIn(0, size), size.minus(1))
    if (range.isEmpty()) {
      lastActionRecord = null
      return
    }
    lastActionRecord = RangeAction("remove" to range)
    super.removeRange(range.first, range.last + 1)
  }

  override fun clear() {
    // Recorded even when the list is already empty.
    lastActionRecord = RangeAction("clear", -1)
    super.clear()
  }

  /**
   * Returns null for an index outside the list instead of throwing.
   */
  fun getAt(index: Int): T? = indices.contains(index).let {
    if (it) this else null
  }?.get(index)

  override fun set(index: Int, element: T): T {
    lastActionRecord = RangeAction("update", index)
    return super.set(index, element)
  }
}
