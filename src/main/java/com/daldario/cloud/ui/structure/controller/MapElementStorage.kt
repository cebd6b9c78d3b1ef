package com.daldario.cloud.ui.structure.controller

import android.util.Log
import com.daldario.cloud.ui.structure.elements.StorableChatElement

class MapElementStorage : ElementStorage<String, StorableChatElement> {

    /**
     * Keeps the elements in the order they were first stored; every access locks it, so that
     * range reads copy a consistent snapshot.
     */
    private val map = LinkedHashMap<String, StorableChatElement>()

    override fun store(id: String, element: StorableChatElement) {
        Log.d("ChatRecorder", "MapElementStorage: store(id, element)")
        synchronized(map) {
            map.put(id, element)
        }
    }

    override fun store(elements: Map<String, StorableChatElement>) {
        Log.d("ChatRecorder", "MapElementStorage: store(elementsMap)")
        synchronized(map) {
            map.putAll(elements)
        }
    }

    override fun update(id: String, element: StorableChatElement) {
        Log.d("ChatRecorder", "MapElementStorage: update()")
        // Update is a plain overwrite, so an id that is not present is added rather than rejected.
        store(id, element)
    }

    override fun get(id: String): StorableChatElement? {
        Log.d("ChatRecorder", "MapElementStorage: store()")
        synchronized(map) {
            return map[id]
        }
    }

    // A negative end means up to the last element; an invalid range returns all elements
    override fun getRange(start: Int, end: Int): List<StorableChatElement> {
        Log.d("ChatRecorder", "MapElementStorage: getRange(): start=$start, end=$end")
        var list: List<StorableChatElement> = emptyList()
        synchronized(map) {
            // The values come in the order stored, so an index range is a stretch of that sequence.
            list = map.values.toList()
            val endCount = if (end >= 0) end else list.size
            // End is exclusive. With 5 elements, start=1 and end=-1 give elements 1 to 4, while
            // start=2 and end=9 return all 5.
            if (start <= endCount && list.size >= endCount && start >= 0) {
                // The sublist views a copy made inside the lock, so later map changes do not alter
                // it.
                list = list.subList(start, endCount)
            }
        }
        return list
    }

    override fun remove(id: String) {
        Log.d("ChatRecorder", "MapElementStorage: remove()")
        synchronized(map) {
            map.remove(id)
        }
    }

    override fun clear() {
        synchronized(map) {
            map.clear()
        }
    }
}
