package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.utils.Notifiable

/**
 * A system message that reacts to the notices broadcast on the chat screen, which passes them on to
 * the notifiable elements of its list.
 */
abstract class NotifiableSystemElement(type: Int, statement: ChatStatement) :
    ContentChatElement(type, statement), SystemMessageElementModel, Notifiable {

    override fun getElemType(): Int = elementType()
}
