/*
 * Declares the callbacks a history migration reports to: a replacement map for each fetched chunk,
 * then completion.
 */
package com.daldario.cloud.ui.utils

import com.daldario.cloud.ui.structure.elements.StorableChatElement
import com.daldario.cloud.ui.structure.history.ChatElementListener

internal interface ElementMigration : ChatElementListener {
  fun onReplace(from: Int, migration: Map<String, StorableChatElement>)

  fun onDone() {}
}
