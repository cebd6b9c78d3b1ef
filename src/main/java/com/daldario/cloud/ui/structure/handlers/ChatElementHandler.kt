package com.daldario.cloud.ui.structure.handlers

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.integration.core.OutgoingStatement
import com.daldario.cloud.ui.structure.elements.ChatElement
import com.daldario.cloud.ui.structure.elements.ContentChatElement

/**
 * Every member has a default, so implementers override only what they need.
 */
interface ChatElementHandler {

    ///
    /// Convert the given statement to element and inject it.
    ///
    ///@return the sent chatElement or null
    fun injectElement(statement: ChatStatement, preInject: (() -> Unit)? = null): ChatElement? {
        return injectElement(ChatElement.toElement(statement), preInject)
    }

    /**
     * If intercept claims the element, preInject never runs and null is returned; otherwise
     * preInject runs first and the same element is returned.
     */
    fun injectElement(element: ChatElement, preInject: (() -> Unit)? = null): ChatElement? {
        return run {
            val send: ChatElement?
            if (intercept(element)) {
                // someone else intercepted the post. we are not responsible
                send = null
            } else
                send = element

            send?.let {
                preInject?.invoke()

                return@run it
            }

            null
        }
    }

    /**
     * Only outgoing statements get a status update; other statement types are ignored.
     */
    fun updateStatus(statement: ChatStatement, status: Int) {
        (statement as? OutgoingStatement)?.let {
            ChatElement.toElement(it)
        }?.let {
            updateStatus(it, status)
        }
    }

    fun storeElement(element: ChatElement) {}

    //called when user fetches uploaded file url
    fun updateElement(id: String, chatElement: ChatElement? = null) {}

    //called when file was uploaded to use generated file URL
    fun updateWithStatement(id: String, chatStatement: ChatStatement) {}

    /**
     * The default does nothing, so status updates have no effect unless this is overridden.
     */
    fun updateStatus(chatElement: ContentChatElement, status: Int) {}

    // if user decides to process the injected element by itself, return true.
    fun intercept(element: ChatElement) = false
}
