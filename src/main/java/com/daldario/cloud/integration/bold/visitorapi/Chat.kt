package com.daldario.cloud.integration.bold.visitorapi

import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.data.DataManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

enum class EndedReason {
    Unknown,
    Disconnected,
    Visitor,
    App,
    Operator
}

interface LanguageChangeListener {
    fun onLanguageChange(language: String?)
    fun onLanguageChangeFailed(message: String?)
}

/**
 * A chat created on the service. Its calls carry its ids and go out one at a time, in order; the
 * events, polled apart from them, come as {"Events": […], "Next": index of the next event}.
 */
class Chat internal constructor(val account: Account, created: JsonObject) {
    val chatID: Long = created["ChatID"].asLong
    val clientID: Long = created["ClientID"].asLong
    val visitorID: Long = created["VisitorID"].asLong
    private val scope = CoroutineScope(Dispatchers.IO.limitedParallelism(1) + SupervisorJob())
    private val requests = DataManager(scope)

    internal fun call(method: String, body: Map<String, Any?> = emptyMap(), onError: (NRError) -> Unit = {}, onResult: (JsonObject) -> Unit = {}) =
        account.call(method, body + ("ChatID" to chatID) + ("ClientID" to clientID), requests, onError, onResult)

    /** The events from index [since] on; the service holds the call until there is one, or a while. */
    internal fun events(since: Int, onError: (NRError) -> Unit, onEvents: (List<JsonObject>, Int) -> Unit) =
        account.call("getEvents", mapOf("ChatID" to chatID, "ClientID" to clientID, "Since" to since), onError = onError) {
            onEvents(it["Events"].asJsonArray.map { event -> event.asJsonObject }, it["Next"].asInt)
        }

    /**
     * Asks for the chat in [language]: [onBranding] gets its branding, [fieldListener] the language
     * field in it, then [languageListener] the language that the service set.
     */
    fun changeLanguage(
        language: String,
        fieldListener: FormFieldChangeListener,
        languageListener: LanguageChangeListener,
        onBranding: (Map<String, String>) -> Unit
    ) = call("changeLanguage", mapOf("Language" to language), { languageListener.onLanguageChangeFailed(it.reason) }) {
        onBranding(it.stringMap("Branding"))
        fieldListener.onFormFieldChange(Gson().fromJson(it["Field"], FormField::class.java))
        languageListener.onLanguageChange(it["Language"].asString)
    }

    internal fun close() = scope.cancel()
}

internal fun JsonObject.stringMap(key: String): Map<String, String> =
    getAsJsonObject(key)?.entrySet()?.associate { it.key to it.value.asString } ?: emptyMap()
