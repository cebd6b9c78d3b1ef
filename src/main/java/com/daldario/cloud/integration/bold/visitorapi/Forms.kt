package com.daldario.cloud.integration.bold.visitorapi

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject

enum class FormFieldType {
    Text,
    Email,
    Phone,
    Select
}

/**
 * A field of a form, as the service sends it (every value has a default, so that Gson builds it
 * with its constructor): its label and option names are branding keys.
 */
class FormField(val type: FormFieldType = FormFieldType.Text, val key: String = "", var value: String? = null) {
    var labelBrandingKey: String? = null
    var errorBrandingKey: String? = null
    var additionalHeading: String = ""
    var required: Boolean = false
    var options: List<Option>? = null

    class Option(val value: String = "", val nameBrandingKey: String? = null)
}

/** A form of the chat; [formType] names it to the service. */
open class Form(val formType: String, fields: List<FormField>, val trackPrefix: String? = null) {
    val formFields: MutableList<FormField> = fields.toMutableList()

    fun getFormField(key: String): FormField? = formFields.firstOrNull { it.key == key }

    /** Puts [field] in the place of the field with its key, if the form has one. */
    fun updateField(field: FormField) {
        formFields.indexOfFirst { it.key == field.key }.takeIf { it >= 0 }?.let { formFields[it] = field }
    }

    internal fun values(): Map<String, String?> = formFields.associate { it.key to it.value }
}

class PreChat(fields: List<FormField>, trackPrefix: String? = null) : Form("prechat", fields, trackPrefix)

class PostChat(fields: List<FormField>, trackPrefix: String? = null) : Form("postchat", fields, trackPrefix)

class UnavailableForm(fields: List<FormField>, trackPrefix: String? = null) : Form("unavailability", fields, trackPrefix)

/** The form that asks where to email the chat's transcript. */
class EmailForm(fields: HashMap<String, FormField>) : Form("email", fields.values.toList())

interface FormFieldChangeListener {
    fun onFormFieldChange(change: FormField)
}

/** A form sent by the service: {"fields": [FormField…], "trackPrefix": …}; null when absent. */
internal fun <F : Form> JsonElement?.toForm(create: (List<FormField>, String?) -> F): F? =
    (this as? JsonObject)?.let {
        create(Gson().fromJson(it["fields"], Array<FormField>::class.java).toList(), it["trackPrefix"]?.takeIf { p -> p.isJsonPrimitive }?.asString)
    }
