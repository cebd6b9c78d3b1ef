package com.daldario.cloud.ui.structure.handlers

import android.content.Context
import android.util.Log
import com.daldario.cloud.accessibility.voice.engines.textToSpeech.TTSEngine
import com.daldario.cloud.ui.structure.configuration.DatestampFormatFactory
import com.daldario.cloud.ui.structure.elements.ChatElement
import com.daldario.cloud.ui.structure.elements.SystemMessageElementModel
import com.daldario.cloud.ui.structure.elements.StorableChatElement
import com.daldario.cloud.ui.views.autocomplete.ChatInputData

// What BaseChatUIHandler does on the main thread (through runMain), and the parts it is built with.

/** Asks the host's element listener whether it takes an element over. */
internal fun queryInterceptionFor(handler: BaseChatUIHandler): (ChatElement) -> Boolean =
    { element -> handler.shouldIntercept(element) }

internal fun createTtsEngine(context: Context): TTSEngine = TTSEngine(context)

/** The header text of a timestamp's day. */
internal fun datestampFormatter(factory: DatestampFormatFactory): (Long) -> String = { factory.formatDate(it) }

/** At the end of a chat: the input bar takes no more text, and nothing is loading. */
internal val handleStateEndedAction: (ChatDelegate) -> Unit = { delegate ->
    delegate.updateCmp(ComponentType.InputCmp, ChatInputData().apply { inputEnabled = false })
    delegate.waiting(false)
}

/** Shows the input bar with the data given (or as it was), or hides it. */
internal fun enableChatInputAction(enable: Boolean, handler: BaseChatUIHandler, inputData: ChatInputData?): BaseChatUIHandler.() -> Unit = {
    handler.chatDelegate?.run {
        if (enable) updateCmp(ComponentType.InputCmp, inputData) else removeCmp(ComponentType.InputCmp)
    }
}

/** A new system message replaces the earlier ones. */
internal val cleanPreviousFilter: (ChatElement) -> Boolean = { it is SystemMessageElementModel }

/** Adds the elements to the list, or hands them to injectWith; the storable ones go to the element listener. */
internal fun injectElementsAction(
    injectWith: ((List<ChatElement>) -> Unit)?,
    elements: List<ChatElement>,
    handler: BaseChatUIHandler
): BaseChatUIHandler.() -> Unit = {
    injectWith?.invoke(elements) ?: handler.chatRepository.addAll(elements)
    elements.forEach { store(handler, it) }
}

/** Adds the element to the list, unless only storing it; a storable element goes to the element listener. */
internal fun injectElementAction(element: ChatElement, storeOnly: Boolean, handler: BaseChatUIHandler): BaseChatUIHandler.() -> Unit = {
    if (!storeOnly) handler.chatRepository.add(element)
    store(handler, element)
}

/** Puts the element in the list in place of the one with the id (null rebinds that one); a storable element's change goes to the element listener. */
internal fun updateElementAction(id: String, element: ChatElement?, handler: BaseChatUIHandler): BaseChatUIHandler.() -> Unit = {
    if (handler.chatRepository.set(id, element)) {
        (element as? StorableChatElement)?.takeIf { it.isStorageReady() }?.let { handler.elementsListener?.onUpdate(id, it) }
    } else {
        Log.w("BaseChatUIHandler", "updateElement: element [$id] was not found")
    }
}

private fun store(handler: BaseChatUIHandler, element: ChatElement) {
    (element as? StorableChatElement)?.takeIf { it.isStorageReady() }?.let { handler.elementsListener?.onStore(it) }
}
