/*
 * Builds chat elements either from live statements or from stored records. Live statements are
 * dispatched on their runtime class. For a stored record, its storageKey bytes are decoded as
 * UTF-8 JSON and parsed into the class chosen by typeToChatElementClass, using a Gson that sends
 * every ChatElement subtype through ChatElementDeserializer. The parsed element then takes its
 * status and timestamp from the record. Parse failures give a placeholder element with status -2.
 */
package com.daldario.cloud.ui.structure.elements

import android.util.Log
import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.RemovableSystemStatement
import com.daldario.cloud.core.model.SystemStatement
import com.daldario.cloud.integration.bot.models.FeedbackMeta
import com.daldario.cloud.integration.bot.models.StatementResponse
import com.daldario.cloud.integration.bot.models.StatementResponse.Companion.ResponseType
import com.daldario.cloud.integration.core.IncomingStatement
import com.daldario.cloud.ui.views.chatelement.UploadChatElement
import com.daldario.cloud.ui.views.chatelement.UploadChatStatement
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException

internal object ChatElementFactory {

    /**
     * Built on first use and then reused; the hierarchy adapter covers ChatElement and all its
     * subclasses.
     */
    private val deserializingGson: Gson by lazy {
        GsonBuilder()
            .registerTypeHierarchyAdapter(ChatElement::class.java, ChatElementDeserializer<ChatElement>())
            .create()
    }

    /**
     * Only "carousel" is matched; null and every other response type give IncomingElement.
     */
    fun getRemoteChatElementType(@ResponseType responseType: String?): Int =
        when (responseType) {
            "carousel" -> ChatElement.CarouselElement
            else -> ChatElement.IncomingElement
        }

    @JvmStatic
    fun create(statement: StatementResponse): OptionsChatElement = when (getRemoteChatElementType(statement.responseType)) {
        ChatElement.CarouselElement -> CarouselChatElement(statement)
        else -> OptionsChatElement(statement = statement)
    }

    /**
     * The first matching branch wins, so the order of the is checks decides the class for a
     * statement matching several, and anything matching none becomes a LocalChatElement.
     */
    @JvmStatic
    fun create(statement: ChatStatement): ContentChatElement = when (statement) {
        is UploadChatStatement -> UploadChatElement(statement)
        is RemovableSystemStatement -> RemovableSystemElement(statement)
        is SystemStatement -> SystemChatElement(statement = statement)
        is StatementResponse -> create(statement)
        is IncomingStatement -> IncomingChatElement(statement = statement)
        else -> LocalChatElement(statement = statement)
    }

    @JvmStatic
    fun create(storableElement: StorableChatElement): ChatElement {
        val json: String = storableElement.storageKey.toString(Charsets.UTF_8)
        val elementClass = typeToChatElementClass(storableElement)

        // Wraps the record in a ContentChatElement with status -2, then tries the target class's
        // constructor that takes a ContentChatElement. Only a missing constructor falls back to
        // the plain wrapper; other reflection errors propagate.
        fun createBroken(): ChatElement {
            val element = ContentChatElement(storableElement).apply { this.status = -2 }
            return try {
                elementClass.getConstructor(ContentChatElement::class.java)
                    .newInstance(element) as ChatElement
            } catch (e: NoSuchMethodException) {
                Log.e("History", "ChatElement StorableFactory: failed to create broken chat element")
                element
            }
        }

        return try {
            // Null when Gson yields nothing, as it does for empty input, or when the result is not
            // a ChatElement.
            when (val parsed: ChatElement? = deserializingGson.fromJson(json, elementClass) as? ChatElement) {
                null -> createBroken()

                is ContentChatElement -> parsed.apply {
                    // -1 means no status was stored
                    storableElement.takeIf { it.getStatus() != -1 }?.also { stored ->
                        parsed.status = stored.getStatus()
                    }
                    // The record's timestamp overrides whatever the JSON carried.
                    timestamp = storableElement.timestamp
                }

                is FeedbackElement -> parsed.apply {
                    timestamp = storableElement.timestamp
                    statementResponse.apply {
                        // A feedback element with no meta gets the "@Transient" text, an empty
                        // article id and a FeedbackMeta built from true and its selectedType.
                        if (feedbackMeta == null) {
                            text = "@Transient"
                            articleId = ""
                            feedbackMeta = FeedbackMeta(true, parsed.selectedType)
                        }
                    }
                }

                else -> parsed
            }.also { element ->
                Log.d(
                    "History",
                    "Created ChatElement: id = ${element.eId}, type = ${element.elementType()}, class: ${element.javaClass.simpleName}\n____________________\n"
                )
            }
        } catch (e: JsonSyntaxException) {
            // Only syntax errors are caught here; other exceptions from parsing reach the caller.
            Log.e("History", "Storable element can't be parsed to chat element")
            createBroken()
        }
    }
}
