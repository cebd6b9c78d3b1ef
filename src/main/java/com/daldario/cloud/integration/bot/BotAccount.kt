package com.daldario.cloud.integration.bot

import android.net.Uri
import com.daldario.cloud.core.utils.toJson
import com.daldario.cloud.integration.core.Account
import com.daldario.cloud.integration.core.AccountInfo
import com.daldario.cloud.integration.bot.models.Entity

/**
 * A bot account: the bot server's address ([domain]), the account and knowledge base on it, and
 * the visitor's contexts and entities.
 */
open class BotAccount : Account {
    constructor(apiKey: String = "") : super(apiKey)
    constructor(accountInfo: AccountInfo) : super(accountInfo)

    /** The bot server's base URL, such as "https://bot.example.test/"; the API paths go under it. */
    var domain: String = ""
    var account: String? = null
    var knowledgeBase: String? = null
    var userId: String? = null
    var accountEntities: AccountEntities? = null
    /** The visitor's contexts (name to value), sent as the JSON [context]. */
    var contexts: Map<String, String>? = null

    val context: String?
        get() = contexts?.let { toJson(it) }

    /** A new builder on each read, so callers can append to it. */
    val baseUri: Uri.Builder
        get() = Uri.parse(domain).buildUpon()
}

/** Entities the client knows from the start, sent when a conversation is created. */
class AccountEntities(entities: Collection<Entity>) : ArrayList<Entity>(entities)

/** The user the server keeps for the token asked for; [userChanged] when it is another one. */
class UserData(val userId: String?, val userChanged: Boolean?)

/** Texts of the bot's configuration that the client may show. */
class CustomTextsConfig
