/*
 * Walks stored chat history chunk by chunk on an IO coroutine, rebuilds each element with
 * ChatElementFactory and reports the ones whose storage key changed. Each onFetch callback resumes
 * a suspension, so chunks are handled one at a time, and onDone is called once after the loop.
 */
package com.daldario.cloud.ui.utils

import android.util.Log

import com.daldario.cloud.ui.structure.elements.ChatElementFactory
import com.daldario.cloud.ui.structure.elements.StorableChatElement
import com.daldario.cloud.ui.structure.history.HistoryCallback

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class HistoryMigration(var elementListener: ElementMigration) {

  // Offset of the next history chunk to fetch; -1 once no more history is available.
  var nextOffset = 0

  /**
   * Example: chunks of 20 and 5, then an empty one, move nextOffset through 0, 20, 25 and -1,
   * which ends the loop.
   */
  suspend fun start() {
    Log.v("history", Thread.currentThread().name + ": start migration")
    do {
      Log.v("history", Thread.currentThread().name + ": in suspendCoroutine calling fetch")
      suspendCoroutine<Unit> { continuation ->
        elementListener.onFetch(nextOffset, -1, object : HistoryCallback {
          override fun onReady(from: Int, direction: Int, history: List<StorableChatElement>) {
            Log.v("history", Thread.currentThread().name + ": got history chunk ")
            // An empty chunk marks the end; setting -1 makes the loop condition false.
            if (history.isEmpty()) {
              nextOffset = -1
              continuation.resume(Unit)
              return
            }
            elementListener.onReplace(from, history.mapNotNull { item ->
              Log.v("history", Thread.currentThread().name + ": foreach element")
              // Items the factory maps to a non-storable element, or to one with the same storage
              // key, are left out of the map.
              val newElement = (ChatElementFactory.create(item) as? StorableChatElement)?.takeIf { !it.storageKey.contentEquals(item.storageKey) }
              if (newElement != null) {
                item.id to newElement
              } else {
                Log.v("history", "no need to replace item")
                null
              }
            }.toMap())
            nextOffset += history.size
            continuation.resume(Unit)
          }
        })
      }
    } while (nextOffset > 0)
    elementListener.onDone()
  }

  companion object {
    fun start(elementListener: ElementMigration) {
      GlobalScope.launch(Dispatchers.IO) {
        Log.v("history", Thread.currentThread().name + ": create and start HistoryMigration")
        HistoryMigration(elementListener).start()
      }
    }
  }
}
