package com.daldario.cloud.ui.bold.ui

import com.daldario.cloud.integration.bold.visitorapi.FormField

/**
 * An option chosen in the select field [fieldKey], with the one chosen before; [onVerified]
 * takes whether the choice holds (else the previous option comes back) and a message.
 */
class SelectionSpec(
    val fieldKey: String,
    val selectedOption: FormField.Option,
    val prevOption: FormField.Option?,
    val onVerified: (Boolean, String) -> Unit
)

/** Hears the options chosen in a form's select fields. */
interface SelectionListener {
    fun onSelectedOption(selectionSpec: SelectionSpec)
}
