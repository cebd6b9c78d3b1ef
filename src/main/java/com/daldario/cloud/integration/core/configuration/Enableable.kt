package com.daldario.cloud.integration.core.configuration

interface Enableable {
    var enabled: Boolean?
}

/** Tells whether a named feature is on; null when it doesn't know the feature. */
interface EnalabilityValidator {
    fun isEnabled(name: String, default: Boolean? = null, data: Any? = null): Boolean?
}
