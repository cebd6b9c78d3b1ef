package com.daldario.cloud.integration.bold.core

import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.integration.bold.visitorapi.FormField
import com.daldario.cloud.integration.bold.visitorapi.FormFieldChangeListener
import com.daldario.cloud.integration.bold.visitorapi.LanguageChangeListener
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Bridges the form-field and language callbacks into one blocking call and reports a single
 * LanguageChangeResult.
 */
class LanguageChangeResultListener(var formData: FormData?, val callback: (LanguageChangeResult) -> Unit) :
    FormFieldChangeListener, LanguageChangeListener {
    private var changedField: FormField? = null
    private var newLanguage: String? = null
    private var error: NRError? = null
    // Counts down once for the form field update and once for the language confirmation.
    private var latch = CountDownLatch(2)

    override fun onFormFieldChange(change: FormField) {
        changedField = change
        latch.countDown()
    }

    override fun onLanguageChange(language: String?) {
        // A confirmation for a language other than the one requested counts as a failure.
        if (newLanguage != language) {
            languageChangeFailure("not_found_error", language)
        } else
            latch.countDown()
    }

    override fun onLanguageChangeFailed(message: String?) {
        languageChangeFailure(message)
    }

    /**
     * Counts down twice so await returns at once, even if the form-field update never arrives. A
     * null language makes the result fall back to currentLanguage.
     */
    private fun languageChangeFailure(message: String?, language: String? = null) {
        newLanguage = language
        error = NRError("language_change_error", message ?: "exception_error")
        latch.countDown()
        latch.countDown()
    }

    fun change(
        language: String,
        currentLanguage: String?,
        exec: (LanguageChangeResultListener) -> Unit,
    ): LanguageChangeResultListener {
        newLanguage = language
        // A fresh latch, error and field per call, so what an earlier change left doesn't count
        // toward this one.
        latch = CountDownLatch(2)
        error = null
        changedField = null
        exec(this)
        // Blocks the calling thread for up to 40 s.
        if (!latch.await(WaitCompletionTimeout, TimeUnit.MILLISECONDS)) {
            error = NRError("language_change_error", "timeout_error")
        }
        // The language falls back to currentLanguage, then to "". On error no form data is returned.
        // Otherwise the changed field is applied first.
        this.callback(
            LanguageChangeResult(
                newLanguage ?: currentLanguage ?: "",
                if (error != null) null else formData?.also {
                    changedField?.run { formData?.updateField(this) }
                },
                error
            )
        )
        return this
    }

    companion object {
        /**
         * In milliseconds: 40000 is 40 seconds.
         */
        private const val WaitCompletionTimeout = 40000L
    }
}
