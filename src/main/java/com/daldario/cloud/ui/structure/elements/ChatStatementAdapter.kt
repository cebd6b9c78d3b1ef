/*
 * Converts chat statements to and from JSON while keeping their concrete subclass. Serialization
 * wraps a statement as CLASSNAME, its runtime class name, plus INSTANCE, its fields.
 * Deserialization reads the class back, or infers it from a "type" field, and restores the fields
 * into it. StatementResponse goes through StatementResponseAdapter in both directions.
 */
package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.integration.bot.models.StatementResponse
import com.daldario.cloud.integration.bot.utils.StatementResponseAdapter
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * Stores the concrete class name next to the serialized statement, so the right
 * [ChatStatement] subclass can be restored on deserialization.
 */
class ChatStatementAdapter<T : ChatStatement> : JsonSerializer<T>, JsonDeserializer<T> {

    override fun serialize(src: T, typeOfSrc: Type?, context: JsonSerializationContext): JsonElement {
        val jsonObject = JsonObject()
        jsonObject.addProperty("CLASSNAME", src.javaClass.name)

        // A separate Gson without this adapter writes the fields, so src is not passed back into
        // this serializer.
        jsonObject.add(
            "INSTANCE",
            GsonBuilder().apply {
                registerTypeAdapter(
                    StatementResponse::class.java,
                    StatementResponseAdapter()
                )
            }.create().toJsonTree(src)
        )

        return jsonObject
    }

    @Throws(JsonParseException::class)
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type?,
        context: JsonDeserializationContext
    ): T {

        // A plain string is taken as the statement's text
        if (json.isJsonPrimitive && json.asJsonPrimitive.isString) {
            return ChatStatement(json.asString) as T
        }

        val jsonObject = json.asJsonObject

        // Without CLASSNAME, the class is guessed from the object's own fields.
        var className = jsonObject.get("CLASSNAME")?.let{ (it as? JsonPrimitive)?.asString } ?: this.getClassByJson(jsonObject)

        // Names of classes that are not ChatStatement subtypes, or classes that fail to load, fall
        // back to plain ChatStatement.
        val klass: Class<*> = try {
            Class.forName(className, false, ChatStatementAdapter::class.java.classLoader)
                .takeIf { ChatStatement::class.java.isAssignableFrom(it) }
                ?: ChatStatement::class.java
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
            ChatStatement::class.java
        }

        // A flat object without the INSTANCE wrapper holds the fields itself.
        val element: JsonElement = jsonObject.get("INSTANCE") ?: jsonObject

        // A response's options are written beside its fields, and read back by its own adapter.
        if (klass == StatementResponse::class.java) return StatementResponseAdapter().deserialize(element, klass, context) as T
        // A class other than the requested type goes through the context's registered adapters.
        // The requested type itself uses a plain Gson, so the call does not loop back into this
        // deserializer.
        return (if (klass != typeOfT) {
            context.deserialize<ChatStatement>(element, klass)
        } else {
            Gson().fromJson<ChatStatement>(element, klass as Type)
        } as T)
    }

    /**
     * "normal", "carousel", "2" and "3" map to StatementResponse. Any other, missing or
     * non-primitive type maps to ChatStatement.
     */
    private fun getClassByJson(jsonObject: JsonObject): String {
        return jsonObject.get("type")?.let { type -> (type as? JsonPrimitive)?.asString }.let { type ->
            when (type) {
                "normal", "carousel", "2", "3" -> {
                    StatementResponse::class.java.name
                }
                else -> {
                    ChatStatement::class.java.name
                }
            }
        }
    }
}
