package com.daldario.cloud.integration.bot.models

internal const val TAG = "Statements.kt"
const val MissingProperty = "MISSING"
const val BlankArticleId = "0"

/**
 * Null, blank and the placeholder "0" all count as no article id.
 */
fun String?.isBlankId():Boolean = ((this != null && this.isBlank()) or (this == BlankArticleId) or (this == null))

/**
 * The article id of a postback such as "NEW_MESSAGE:42" (42): what follows its last colon, or "0"
 * when there is none.
 */
fun getArticleId(postback: String): String = postback.substringAfterLast(':', "").ifBlank { BlankArticleId }
