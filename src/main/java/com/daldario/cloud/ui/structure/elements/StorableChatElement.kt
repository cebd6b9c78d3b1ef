/*
 * Contract for storing chat elements: key bytes, id, timestamp, type and scope. Defaults are
 * always ready, empty text and status -1.
 */
package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.core.model.StatementScope

interface StorableChatElement {
    val storageKey: ByteArray
    val id: String
    val timestamp: Long
    val type: Int
    fun isStorageReady(): Boolean = true
    val text: String
        get() = ""
    fun getStatus():Int = -1
    val scope: StatementScope
}
