package com.daldario.cloud.ui.bold.ui

import com.daldario.cloud.core.utils.Event
import com.daldario.cloud.integration.bold.core.FormData
import com.daldario.cloud.integration.bold.core.LanguageChangeRequest
import com.daldario.cloud.integration.bold.core.LanguageChangeResult
import com.daldario.cloud.integration.bold.visitorapi.Form

/**
 * A form for the host to present: its data, and the listener that takes the outcome. A host that
 * calls [FormListener.onComplete] with null gets the SDK's own form shown in the chat.
 */
class FormEvent(val formData: FormData, val formListener: FormListener) : Event("form", data = formData)

/** What becomes of a presented form. */
interface FormListener {
    /** The filled form, to submit; null asks for the SDK's form view. */
    fun onComplete(result: Form?)

    fun onCancel(formType: String?)

    fun onLanguageRequest(languageChangeRequest: LanguageChangeRequest, callback: ((LanguageChangeResult) -> Unit)?)
}

/** A view of a form: builds its fields and submits it. */
interface FormPresenter {
    fun build()

    fun submit()
}
