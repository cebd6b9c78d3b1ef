package com.daldario.cloud.integration.bold.core

/**
 * nothing here limits the type of the second value.
 */
typealias LanguageChange = Pair<String, Any?>
