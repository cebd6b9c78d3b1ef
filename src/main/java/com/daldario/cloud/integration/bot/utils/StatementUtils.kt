package com.daldario.cloud.integration.bot.utils

import com.daldario.cloud.integration.bot.models.Channels
import com.daldario.cloud.integration.bot.models.NRChannel
import com.daldario.cloud.integration.bot.models.PostbackRequest
import com.daldario.cloud.integration.bot.models.StatementRequest
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/** Leaves statements as they are: this client sends and reads them in plain text. */
class StatementTokenizer {
    fun encode(text: String): String = text

    fun decode(text: String?): String = text ?: ""
}

/** Links between articles are kept as the server writes them. */
object LinkedArticleHandler {
    fun updateLinkedArticles(text: String): String? = text
}

/** Reads a channel into its class by its "channel" code (Chat: ChatChannel, phone: PhoneChannel). */
class ChannelDeserializer : JsonDeserializer<NRChannel> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): NRChannel {
        val channel = json.asJsonObject.get("channel")?.asString?.toIntOrNull() ?: Channels.None
        return Gson().fromJson(json, Channels.getClassType(channel))
    }
}

/** Reads a stored request back: a postback when it has one, else a plain statement. */
class StatementRequestDeserializer : JsonDeserializer<StatementRequest> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): StatementRequest {
        val postback = json.isJsonObject && json.asJsonObject.has("postback")
        return Gson().fromJson(json, if (postback) PostbackRequest::class.java else StatementRequest::class.java)
    }
}
