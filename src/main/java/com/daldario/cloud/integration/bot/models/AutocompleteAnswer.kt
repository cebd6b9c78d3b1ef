/*
 * An autocomplete suggestion's words; articleId is read with one trailing double quote removed.
 */
package com.daldario.cloud.integration.bot.models

internal data class AutocompleteAnswer(val words: String) {
    var articleId: String = BlankArticleId
        get() = field.removeSuffix("\"")
}
