/*
 * Reads a ChatElement subtype from JSON in two stored layouts. In the new layout the chatStatement
 * object has a CLASSNAME and ChatStatementAdapter resolves it. In the old layout it lacks one, or
 * is missing, and its scope sits on the outer element. The element is first parsed with a locally
 * built Gson. Old-layout items then have their statement parsed again as the class statementType
 * gives for the element class, keeping the id and scope. If the first parse hits a syntax error,
 * an object without a chatStatement key is wrapped as one and parsed again.
 */
package com.daldario.cloud.ui.structure.elements

import android.util.Log
import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.ScopeSerializer
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.integration.bot.models.StatementRequest
import com.daldario.cloud.integration.bot.models.StatementResponse
import com.daldario.cloud.integration.bot.models.getArticleId
import com.daldario.cloud.integration.bot.utils.StatementRequestDeserializer
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import java.lang.reflect.Type

internal class ChatElementDeserializer<T : ChatElement> : JsonDeserializer<T> {

    companion object {

        const val StorableIdProperty = "storableId"

    }

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): T {
        var elementJson: JsonObject? = json?.asJsonObject

        // This Gson does not register ChatElementDeserializer, so the fromJson calls below parse
        // the element reflectively and do not recurse into this method.
        val gson = GsonBuilder()
            .registerTypeAdapter(ChatStatement::class.java, ChatStatementAdapter<ChatStatement>())
            .registerTypeAdapter(StatementRequest::class.java, StatementRequestDeserializer())
            .registerTypeAdapter(StatementScope::class.java, ScopeSerializer())
            .create()

        // Null when the key is missing or holds something other than an object, such as a string.
        val statementJson: JsonObject? = elementJson?.get("chatStatement")?.takeIf { it.isJsonObject }?.asJsonObject

        // A statement object without a class name marks an item stored in the old scheme;
        // its scope is kept on the outer element.
        val oldSchemeScope: JsonElement? = if (statementJson != null && !statementJson.has("CLASSNAME")) {
            // For an old-scheme item, elementJson now points at the statement object and is later
            // parsed as the statement itself.
            elementJson?.get("scope").also { elementJson = statementJson }
        } else {
            null
        }

        try {
            return gson.fromJson<T>(json, typeOfT).also { element ->
                if (statementJson == null || statementJson == elementJson) {
                    Log.v("ChatElementDeserializer", ">> Deserializing an old scheme item")
                    @Suppress("UNCHECKED_CAST")
                    val statementClass: Class<*>? =
                        (typeOfT as? Class<ChatElement>)?.let { statementType(it) }
                    // For a response statement whose flat JSON has a non-empty postback, a nested
                    // statementRequest is built from it, with the article id taken from
                    // getArticleId, before the statement is parsed.
                    if (statementClass == StatementResponse::class.java && elementJson?.has("postback") == true) {
                        (elementJson?.get("postback")?.asString ?: "").takeIf { it.isNotEmpty() }?.let { postback ->
                            elementJson?.add("statementRequest", JsonObject().apply {
                                addProperty(
                                    "postback",
                                    postback
                                )
                                addProperty(
                                    "postbackArticleId",
                                    getArticleId(postback)
                                )
                            })
                        }
                    }
                    // The statement from the first pass is replaced. Its sId is used only when the
                    // new one is null, and scope falls back from the statement's own known scope
                    // to the old outer scope, then to UnknownScope.
                    element.chatStatement = gson.fromJson<ChatStatement>(elementJson, statementClass).also { statement ->
                        if (statement.sId == null) statement.sId = element.chatStatement.sId
                        statement.scope = statement.scope.takeIf { it != StatementScope.UnknownScope }
                            ?: oldSchemeScope?.let {
                                gson.fromJson(it, StatementScope::class.java)
                            } ?: StatementScope.UnknownScope
                    }
                } else {
                    Log.v("ChatElementDeserializer", ">> Deserializing new scheme item")
                }
            }
        } catch (e: JsonSyntaxException) {
            // The retry goes through the local Gson directly, so the old-layout handling above
            // does not run on it.
            return try {
                elementJson?.takeIf { !it.has("chatStatement") }?.run {
                    gson.fromJson<T>("{chatStatement: $this}", typeOfT)
                } ?: throw e
            } catch (e: Exception) {
                // Only failures of the retry, including the original exception rethrown when the
                // object already had a chatStatement key, are logged here; other exception types
                // from the first parse propagate unlogged.
                Log.e("ChatElementDeserializer", "deserialize: Something went wrong while deserializing $json")
                e.printStackTrace()
                throw e
            }
        }
    }

}
