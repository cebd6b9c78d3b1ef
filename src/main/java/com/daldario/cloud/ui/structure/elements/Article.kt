/*
 * Holds an article's id, title and content, set directly or taken from a bot statement response.
 */
package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.integration.bot.models.StatementResponse

class Article(
    var articleId: String = "0",
    var title: String = "",
    var content: String = ""
) {

    /**
     * A missing article meta gives an empty title.
     */
    constructor(statement: StatementResponse) : this(
        statement.articleId,
        statement.articleMeta?.transformedTitle ?: "",
        statement.text
    )
}
