/*
 * Maps stored type codes to element classes, and element classes to the statement class their JSON
 * holds. ChatElementFactory uses the first mapping to choose what a stored record parses into, and
 * ChatElementDeserializer uses the second to re-read old-layout statements. The JvmName fixes the
 * facade class name Java callers see.
 */
@file:JvmName("ChatElementFactoryKt")

package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.integration.bot.models.StatementRequest
import com.daldario.cloud.integration.bot.models.StatementResponse
import com.daldario.cloud.ui.views.chatelement.UploadChatElement
import com.daldario.cloud.ui.views.chatelement.UploadChatStatement

/**
 * Method loads a Class of ChatElement regarding ChatElement Type.
 * @return Class<ChatElement>.
 **/
internal fun typeToChatElementClass(storableElement: StorableChatElement): Class<out Any> {
    // Types with no branch, such as UndefinedElement, DatestampElement, QuickOptionsElement and
    // RemovableSystemMessageElement, fall back to ContentChatElement.
    return when (storableElement.type) {
        ChatElement.OutgoingElement -> LocalChatElement::class.java
        ChatElement.IncomingElement -> OptionsChatElement::class.java
        ChatElement.CarouselElement -> CarouselChatElement::class.java
        ChatElement.SystemMessageElement -> SystemChatElement::class.java
        ChatElement.FeedbackElement -> FeedbackElement::class.java
        ChatElement.UploadElement -> UploadChatElement::class.java
        else -> ContentChatElement::class.java
    }
}

/**
 * Method loads a Statement Class regarding ChatElement Class.
 * @return Class<ChatStatement>.
 **/
internal fun <T : Class<ChatElement>> statementType(type: T): Class<out Any> {
    // Classes are compared for equality, so a subclass of a listed class maps to plain
    // ChatStatement; both carousel and options elements read a StatementResponse.
    return when (type) {
        UploadChatElement::class.java -> UploadChatStatement::class.java
        LocalChatElement::class.java -> StatementRequest::class.java
        CarouselChatElement::class.java,
        OptionsChatElement::class.java -> StatementResponse::class.java
        else -> ChatStatement::class.java
    }
}
