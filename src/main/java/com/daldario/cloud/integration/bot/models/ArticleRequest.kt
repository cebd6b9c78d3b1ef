package com.daldario.cloud.integration.bot.models

/** Asks for an article by id; the answer is a StatementResponse of that article. */
class ArticleRequest(articleId: String) : StatementRequest() {
    init {
        encodedPath = "api/conversation/v1/article"
        queries["articleId"] = articleId
    }

    val articleId: String
        get() = queries["articleId"] ?: BlankArticleId
}
