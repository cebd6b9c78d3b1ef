package com.daldario.cloud.integration.bold.core

import android.content.Context
import android.util.Log

object BrandingHandler {

    /**
     * every id gets an entry; a blank or missing branded value falls back to string resources.
     */
    fun fetchBrandedValues(
        stringIds: Set<String>,
        brandedStrings: Map<String, String>? = mutableMapOf(),
        context: Context? = null
    ): Map<String, String> {

        val strings = mutableMapOf<String, String>()

        stringIds.forEach { key ->
            // branding ids are '#' separated, e.g.: "end#chat#button"
            // string resources can't contain '#', so the resource lookup uses '_' instead
            // without a context the normalized key is used as the value

            var value = brandedStrings?.get(key)
            if (value.isNullOrBlank()) {
                value = fetchFromContext(context, key)
            }

            strings += key to value
        }

        return strings
    }

    /**
     * "end#chat#button" is looked up as "end_chat_button"; with no context the normalized key
     * itself is returned.
     */
    private fun fetchFromContext(context: Context?, brandingId: String) =
        brandingId.replace('#', '_').let { normalizedKey ->
            try {
                // getIdentifier gives 0 for an unknown name and getString(0) throws, so a missing
                // resource ends in the catch.
                context?.getString(
                    context.resources.getIdentifier(normalizedKey, "string", context.packageName)
                ) ?: normalizedKey
            } catch (e: Exception) {
                // a missing resource yields an empty string, not the key.
                Log.w("BOLD", "Missing string resource for $brandingId")
                ""
            }
        }
}
