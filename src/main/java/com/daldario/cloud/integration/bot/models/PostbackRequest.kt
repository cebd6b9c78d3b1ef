/*
 * Statement request that sends a postback string under the key "postback" instead of the statement
 * text, and is never tokenized.
 */
package com.daldario.cloud.integration.bot.models

import android.net.Uri
import com.daldario.cloud.integration.bot.utils.StatementTokenizer

class PostbackRequest : StatementRequest {
    var kind: String = "none"
        private set
    var postback: String = ""
        set(value) {
            // Only a non-blank value that differs from the current one updates the article id,
            // e.g. "NEW_MESSAGE:42" gives "42". A blank value clears the postback but keeps the
            // old id.
            value.takeIf { it.isNotBlank() && it != field }?.also {
                //updates the postback article id
                postbackArticleId = getArticleId(value)
            }
            field = value
        }
    var postbackArticleId: String = BlankArticleId
        private set

    fun kind(kind: String): PostbackRequest {
        this.kind = kind
        return this
    }

    fun postback(postbackText: String): PostbackRequest {
        postback = postbackText
        return this
    }

    override fun getPostValue(): String = postback

    override fun getPostKey(): String = "postback"

    override fun encode(statementTokenizer: StatementTokenizer): StatementRequest {
        //postbacks are not tokenized
        return this
    }

    constructor() : super()
    constructor(base: Uri) : super(base)
}
