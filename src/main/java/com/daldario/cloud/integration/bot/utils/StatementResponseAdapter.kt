/*
 * Converts a StatementResponse to and from one flat JSON object in which the options handler's
 * properties sit beside the statement's own fields. Serializing writes the statement without any
 * field typed ResponseOptionsHandler and then merges the handler's properties into the same
 * object. Deserializing reads that object twice: once as the statement, and once as the options
 * handler with a channel deserializer for NRChannel types. The handler is then attached to the
 * statement.
 */
package com.daldario.cloud.integration.bot.utils

import com.daldario.cloud.integration.bot.models.NRChannel
import com.daldario.cloud.integration.bot.models.ResponseOptionsHandler
import com.daldario.cloud.integration.bot.models.StatementResponse
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class StatementResponseAdapter : JsonSerializer<StatementResponse>, JsonDeserializer<StatementResponse> {
    override fun serialize(
        src: StatementResponse,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        // Uses its own Gson instead of the context, so that serializing src does not re-enter this
        // adapter.
        val gson = GsonBuilder()
            .addSerializationExclusionStrategy(object : ExclusionStrategy {
                // options are kept apart from the statement fields
                override fun shouldSkipField(f: FieldAttributes): Boolean =
                    f.declaredClass == ResponseOptionsHandler::class.java

                override fun shouldSkipClass(clazz: Class<*>): Boolean = false
            })
            .create()
        // ...and written beside them, where deserialize reads them back
        return gson.toJsonTree(src).asJsonObject.apply {
            // JsonObject.add replaces existing entries, so an option key with the same name as a
            // statement key overwrites the statement's value.
            gson.toJsonTree(src.optionsHandler).asJsonObject.entrySet().forEach { (key, value) -> add(key, value) }
        }
    }

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): StatementResponse {
        // This plain Gson has no NRChannel deserializer, so only the second parse below turns
        // channels into their classes.
        val gson = Gson()
        val statement = gson.fromJson(json, StatementResponse::class.java)
        // need to deserialize options, their channels into their classes
        val options = GsonBuilder().registerTypeHierarchyAdapter(NRChannel::class.java, ChannelDeserializer()).create()
            .fromJson(json, ResponseOptionsHandler::class.java)
        // This overwrites whatever the first parse left in optionsHandler, because the written
        // JSON holds no nested object for that field.
        statement.optionsHandler = options
        return statement
    }
}
