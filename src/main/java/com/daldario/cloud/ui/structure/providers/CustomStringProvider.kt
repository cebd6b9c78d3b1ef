package com.daldario.cloud.ui.structure.providers

/**
 * Gives the text for an id, or the fallback when it has none.
 */
interface CustomStringProvider {
    fun provide(id: String, fallback: String?): String
}
