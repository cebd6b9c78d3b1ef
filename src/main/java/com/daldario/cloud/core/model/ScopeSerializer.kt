/*
 * Turns a StatementScope into JSON and back, so that stored chat history keeps its scopes.
 */
package com.daldario.cloud.core.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * Stores a scope by name, and reads a name or an old ordinal; anything unknown becomes
 * UnknownScope.
 */
class ScopeSerializer : JsonSerializer<StatementScope>, JsonDeserializer<StatementScope> {
    override fun serialize(src: StatementScope, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement =
        JsonPrimitive(src.name)

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): StatementScope {
        // A null, object or array element yields UnknownScope instead of throwing.
        val value = (json as? JsonPrimitive) ?: return StatementScope.UnknownScope
        // A number is read as an ordinal: 2 gives BoldScope, while 7 or -1 fall outside the range
        // and give UnknownScope. A string must match a name exactly, so "AsyncScope" matches but
        // "asyncscope" does not.
        return if (value.isNumber) StatementScope.values().getOrElse(value.asInt) { StatementScope.UnknownScope }
        else StatementScope.values().firstOrNull { it.name == value.asString } ?: StatementScope.UnknownScope
    }
}
