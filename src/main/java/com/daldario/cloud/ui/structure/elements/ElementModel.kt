package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.core.model.StatementScope

/**
 * What a chat element shows, as read by the element views and the customisation providers.
 */
interface ElementModel {
    fun getElemTimestamp(): Long
    fun getElemContent(): String
    fun getElemScope(): StatementScope
    fun getElemType(): Int
}

/** An element the user sent. */
interface OutgoingElementModel : ElementModel {
    override fun getElemType(): Int = ChatElement.OutgoingElement
}

/** A message of the chat system. */
interface SystemMessageElementModel : ElementModel
