package com.daldario.cloud.ui.bold.ui

import android.content.Context
import android.text.InputType
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.daldario.cloud.core.utils.isEmail
import com.daldario.cloud.integration.bold.core.FormData
import com.daldario.cloud.integration.bold.visitorapi.FormField
import com.daldario.cloud.integration.bold.visitorapi.FormFieldType
import com.daldario.cloud.ui.R

/** The look of a form's fields: the colours of labels and of input. */
class FormConfiguration(context: Context) {
    var labelColor: Int = ContextCompat.getColor(context, R.color.system_text)
    var inputColor: Int = ContextCompat.getColor(context, R.color.incoming_text)
}

/**
 * Builds the views of a form's fields (a text input for text, email and phone fields, a radio
 * group for a select field), keeps what is entered in them, and validates them: a required field
 * must be filled, an email or phone field must hold an email address or a phone number.
 */
class FormFieldsAdapter(private val formData: FormData, context: Context) {
    private var configuration = FormConfiguration(context)
    private var selectionListener: SelectionListener? = null
    private val inputs = linkedMapOf<FormField, View>()
    private val labels = mutableMapOf<FormField, TextView>()

    fun setFormConfiguration(configuration: FormConfiguration) {
        this.configuration = configuration
    }

    fun setOptionSelectionListener(listener: SelectionListener?) {
        selectionListener = listener
    }

    /** Adds a label and an input per field to [container]; the last input moves on to [submitId]. */
    fun createFields(context: Context, container: ViewGroup, submitId: Int) {
        inputs.clear()
        labels.clear()
        formData.fields?.forEach { field ->
            field.additionalHeading.takeIf { it.isNotEmpty() }?.let { container.addView(label(context, it)) }
            val text = field.labelBrandingKey?.let { formData.getString(it) } ?: field.key
            labels[field] = label(context, if (field.required) "$text *" else text).also { container.addView(it) }
            val input = if (field.type == FormFieldType.Select) options(context, field) else textInput(context, field)
            inputs[field] = input.also { container.addView(it) }
        }
        inputs.values.lastOrNull()?.nextFocusDownId = submitId
    }

    private fun label(context: Context, text: String) = TextView(context).apply {
        this.text = text
        setTextColor(configuration.labelColor)
        setPadding(0, 16, 0, 4)
    }

    private fun textInput(context: Context, field: FormField) = EditText(context).apply {
        setTextColor(configuration.inputColor)
        inputType = when (field.type) {
            FormFieldType.Email -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            FormFieldType.Phone -> InputType.TYPE_CLASS_PHONE
            else -> InputType.TYPE_CLASS_TEXT
        }
        setText(field.value.orEmpty())
    }

    private fun options(context: Context, field: FormField) = RadioGroup(context).apply {
        orientation = if ((field.options?.size ?: 0) > 3) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        val buttons = field.options.orEmpty().associateWith { option ->
            RadioButton(context).apply {
                id = View.generateViewId()
                text = option.nameBrandingKey?.let { key -> formData.getString(key).ifEmpty { key } } ?: option.value
                setTextColor(configuration.inputColor)
            }
        }
        buttons.values.forEach { addView(it) }
        buttons.entries.firstOrNull { it.key.value == field.value }?.let { check(it.value.id) }
        setOnCheckedChangeListener { group, checkedId ->
            val chosen = buttons.entries.firstOrNull { it.value.id == checkedId }?.key ?: return@setOnCheckedChangeListener
            val previous = field.options?.firstOrNull { it.value == field.value }
            if (chosen == previous) return@setOnCheckedChangeListener
            field.value = chosen.value
            selectionListener?.onSelectedOption(SelectionSpec(field.key, chosen, previous) { verified, message ->
                if (!verified) {
                    field.value = previous?.value
                    buttons[previous]?.let { group.check(it.id) } ?: group.clearCheck()
                    labels[field]?.error = message
                }
            })
        }
    }

    /** Puts what the inputs hold into the form's fields, so that the form keeps it. */
    fun saveFilledValues() {
        inputs.forEach { (field, input) ->
            if (input is EditText) field.value = input.text.toString().trim()
        }
    }

    /** Keeps the entered values and marks each field that fails; true when none fails. */
    fun validate(): Boolean {
        saveFilledValues()
        var valid = true
        inputs.forEach { (field, input) ->
            val value = field.value.orEmpty()
            val error = when {
                value.isEmpty() -> if (field.required) FormData.RequiredError else null
                field.type == FormFieldType.Email && !isEmail(value) -> field.errorBrandingKey ?: FormData.InvalidEmail
                field.type == FormFieldType.Phone && !Patterns.PHONE.matcher(value).matches() -> field.errorBrandingKey ?: FormData.InvalidPhoneNumber
                else -> null
            }?.let { formData.getString(it) }
            (input as? EditText ?: labels[field])?.error = error
            if (error != null) valid = false
        }
        return valid
    }
}
