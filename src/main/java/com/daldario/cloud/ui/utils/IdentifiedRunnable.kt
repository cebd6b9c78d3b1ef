/*
 * Adapts an id-taking callback into a Runnable that passes its fixed id.
 */
package com.daldario.cloud.ui.utils

internal class IdentifiedRunnable(private val id: Int, private val runnable: (Int) -> Unit) : Runnable {
  override fun run() = runnable(id)
}
