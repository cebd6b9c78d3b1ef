package com.daldario.cloud.integration.bot.models

internal const val TAG = "Statements.kt"
const val MissingProperty = "MISSING"
const val BlankArticleId = "0"

/**
 * Null, blank and the placeholder "0" all count as no article id.
 */
fun String?.isBlankId():Boolean = ((this != null && this.isBlank()) or (this == BlankArticleId) or (this == null))
