package com.daldario.cloud.ui.structure.controller

/** Keeps a chat's elements by their id. */
interface ElementStorage<K, V> {
    fun store(id: K, element: V)
    fun store(elements: Map<K, V>)
    fun update(id: K, element: V)
    fun get(id: K): V?
    fun getRange(start: Int, end: Int): List<V>
    fun remove(id: K)
    fun clear()
}
