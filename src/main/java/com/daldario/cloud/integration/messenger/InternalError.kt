package com.daldario.cloud.integration.messenger

/** The messenger chat's own error texts; [format] fills in their arguments. */
enum class InternalError(private val text: String) {
    ConfigurationLoadError("The deployment configuration could not be loaded"),
    ConnectionError("The conversation's connection failed: %s");

    fun format(vararg args: Any?): String = text.format(*args)
}
