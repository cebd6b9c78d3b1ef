/*
 * Builds a channeling request that keeps all its parameters in the inherited queries map under
 * fixed keys, seeded from a BotAccount and an article id at construction. The kb and account
 * properties always read as a string and fall back to MissingProperty, while the optional
 * parameters read as null when absent. The init block also sets the endpoint path.
 */
package com.daldario.cloud.integration.bot.models

import com.daldario.cloud.integration.bot.BotAccount
import kotlin.annotation.AnnotationRetention

class ChannelingRequest(botAccount: BotAccount, articleId: String) : StatementRequest() {
    /**
     * The getter returns MissingProperty rather than null when the key is absent.
     */
    var kb: String
        get() = queries["kb"] ?: MissingProperty
        set(value) {
            queries["kb"] = value
        }

    var account: String
        get() = queries["account"] ?: MissingProperty
        set(value) {
            queries["account"] = value
        }

    /**
     * The nullable setters ignore null instead of removing the key, so a stored value cannot be
     * cleared through them.
     */
    var articleId: String?
        get() = queries["articleId"]
        set(value) {
            if (null != value) queries["articleId"] = value
        }

    var clientState: String?
        get() = queries["clientState"]
        set(value) {
            if (null != value) queries["clientState"] = value
        }

    var requestText: String?
        get() = queries["text"]
        set(value) {
            if (null != value) queries["text"] = value
        }
    var context: String?
        get() = queries["context"]
        set(value) {
            if (null != value) queries["context"] = value
        }

    init {
        // An absent account or knowledge base is stored as MissingProperty, so both keys are
        // always present in the map.
        account = botAccount.account ?: MissingProperty
        kb = botAccount.knowledgeBase ?: MissingProperty
        this.articleId = articleId
        // A null context leaves the key unset because of the setter's null check.
        context = botAccount.context

        // Every property above keeps no field of its own and reads and writes queries directly, so
        // these assignments land in the request's query map.
        encodedPath = "api/channeling/v1/get"
    }

    companion object {
        /**
         * The annotation is kept at runtime and has no members; the string constants below sit
         * beside it in the companion.
         */
        @Retention(AnnotationRetention.RUNTIME)
        annotation class ClientState {
        }

        const val None = "none"
        const val PositiveFeedback = "positiveFeedback"
        const val NegativeFeedback = "negativeFeedback"
        const val ChatAvailable = "chatAvailable"
        const val ChatUnavailable = "chatUnavailable"
    }
}
