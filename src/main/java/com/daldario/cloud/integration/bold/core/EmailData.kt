/*
 * Email form built on FormData from a hand-made EmailForm holding one Email-type field under
 * "email". Its four string keys seed FormData's branding key set, and the intro message and submit
 * button come from the fetched branded strings, falling back to the key itself when no string
 * exists.
 */
package com.daldario.cloud.integration.bold.core

import android.content.Context
import androidx.annotation.StringDef
import com.daldario.cloud.integration.bold.visitorapi.EmailForm
import com.daldario.cloud.integration.bold.visitorapi.FormField
import com.daldario.cloud.integration.bold.visitorapi.FormFieldType

// The email form is created manually from a FormField.
class EmailData(context: Context? = null) : FormData(getForm(), context) {

    companion object {
        const val EmailMessage: String = "api#chat#email"
        const val Submit: String = "api#generic#ok"
        const val Cancel: String = "api#generic#cancel"
        const val InputError: String = "api#email#error"

        @StringDef(EmailMessage)
        @Retention(AnnotationRetention.SOURCE)
        annotation class EmailString {}

        /**
         * Runs as the argument to the FormData constructor, where no instance exists yet, so it
         * lives in the companion object; each call builds a new field map.
         */
        private fun getForm(): EmailForm {
            return EmailForm(hashMapOf("email" to FormField(FormFieldType.Email, "email", "")))
        }
    }

    override val keys: Set<String>
        get() = mutableSetOf(
            EmailMessage,
            Submit,
            Cancel,
            InputError
        )

    override val formType: String
        get() {
            return "EmailForm"
        }

    override val introMessage: String
        get() {
            return getString(EmailMessage)
        }

    override val submitButton: String
        get() {
            return getString(Submit)
        }
}
