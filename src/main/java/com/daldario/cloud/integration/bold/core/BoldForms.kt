/*
 * Adds a string to a set or list only if it is neither null nor blank.
 */
package com.daldario.cloud.integration.bold.core

internal fun MutableSet<String>.addNotEmpty(str: String?) {
    if (!str.isNullOrBlank()) {
        add(str)
    }
}

internal fun ArrayList<String>.addNotEmpty(str: String?) {
    if (!str.isNullOrBlank()) {
        add(str)
    }
}
