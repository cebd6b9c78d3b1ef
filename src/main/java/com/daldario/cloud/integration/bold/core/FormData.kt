package com.daldario.cloud.integration.bold.core

import android.content.Context
import android.util.Log
import com.daldario.cloud.integration.bold.visitorapi.Form
import com.daldario.cloud.integration.bold.visitorapi.FormField
import com.daldario.cloud.integration.bold.visitorapi.FormFieldType

abstract class FormData(val chatForm: Form?, val context: Context? = null) {

    var strings: Map<String, String> = mapOf()

    abstract val keys: Set<String>

    // for lazy branding each new field added to form -> should add key to this collection.
    // do not add new keys directly to keys, as they will not be processed by lazy branding.
    val brandingKeys: MutableSet<String> by lazy(mutableSetOf<String>()) {
        // reads keys once on first access; the set passed to lazy serves only as the lock.
        return@lazy keys.toMutableSet()
    }

    val fields: List<FormField>?
        get() = chatForm?.formFields

    /**
     * with empty branding the fields are skipped and get no error keys, but the getKeys() strings
     * are still fetched.
     */
    open fun applyBranding(branding: Map<String, String>) {
        fields?.takeIf { branding.isNotEmpty() }?.forEach {
            // fill up keys for further strings update
            with(brandingKeys) {
                addNotEmpty(it.labelBrandingKey)

                it.options?.forEach { option ->
                    addNotEmpty(option.nameBrandingKey)
                }
            }

            // set error keys for all input fields
            it.errorBrandingKey = when (it.type) {
                FormFieldType.Email -> InvalidEmail
                FormFieldType.Phone -> InvalidPhoneNumber
                else -> InvalidInput
            }
            // added after assignment so the error text is fetched with the rest.
            brandingKeys.addNotEmpty(it.errorBrandingKey)
        }

        // replaces all strings; ids outside brandingKeys are no longer available.
        strings = BrandingHandler.fetchBrandedValues(
            brandingKeys,
            branding,
            context
        )
    }

    fun logFormBrandings(): String = StringBuilder().apply {
        append("\n############################################\n")
        append("\n>>> Form strings: <<<\n\n")
        append(
            strings.entries.map { "[key:${it.key}, string:${it.value}]" }.joinToString("\n")
        )
        append("\n\n############################################\n")
    }.toString().also {
        // logged under the form type as tag.
        Log.i(formType, it)
    }

    fun getString(id: String): String {
        // a missing id comes back unchanged, e.g. "api#email#error", and is logged.
        return strings[id] ?: id.also {
            Log.w("Branding", "BR>BR>BR> branding string is not available for $id")
        }
    }

    abstract val formType: String

    fun updateField(field: FormField) {
        chatForm?.updateField(field)
    }

    open val introMessage: String?
        get() {
            return ""
        }

    open val submitButton: String?
        get() {
            return ""
        }

    fun updateBrandings(brandings: Map<String, String>): FormData {
        // reset to the base keys so keys from earlier fields don't carry over before applyBranding
        // re-adds the current ones.
        brandingKeys.clear()
        brandingKeys.addAll(keys)
        applyBranding(brandings)
        return this
    }

    companion object {
        const val Required: String = "api#prechat#required"
        const val InvalidInput: String = "api#input#error"
        const val RequiredError: String = "api#chat#required_error"
        const val InvalidPhoneNumber: String = "api#phone#error"
        const val InvalidEmail: String = "api#email#error"
    }
}
