package com.daldario.cloud.ui.views.autocomplete

import android.text.Spannable

/**
 * Pairs the selected text with the article ID that getArticle can fetch.
 */
data class Selection(
    val articleId: String, // ID of the article
    val selected: Spannable, // The selected text
    val getArticle: (String, (ArticleResult) -> Unit) -> Unit // Fetches an article by ID and passes the result to the callback
)
