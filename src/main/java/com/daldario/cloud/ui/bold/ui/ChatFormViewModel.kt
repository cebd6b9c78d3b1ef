/*
 * Holds the form data and configuration, and carries events between the form screens and the
 * screen that handles them. Forms read data and configuration and post results and language
 * changes; the handler supplies data with onFormData and observes the other streams. Each observe
 * method first removes all of that owner's observers on the stream, so passing null only
 * unsubscribes.
 */
package com.daldario.cloud.ui.bold.ui

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.daldario.cloud.integration.bold.core.FormData
import com.daldario.cloud.integration.core.StateEvent
import com.daldario.cloud.ui.utils.SingleLiveData

/**
 * A data object for communicating data entered to form.
 */
class ChatFormViewModel : ViewModel() {

    private val formLiveData = MutableLiveData<FormData>()
    private val submitForm = SingleLiveData<StateEvent>()

    /**
     * Carries the newly selected language value and the callback the handler must call with the
     * check result and a message.
     */
    private val languageChange =
        SingleLiveData<Pair<String, (success: Boolean, message: String) -> Unit>>()

    var configuration: FormConfiguration? = null

    /**
     * Null until onFormData has been called.
     */
    val data: FormData?
        get() = formLiveData.value

    fun onFormData(formData: FormData) {
        // Uses setValue, so it must be called on the main thread.
        formLiveData.value = formData
    }

    fun observeFormData(owner: LifecycleOwner, observer: Observer<FormData?>?) {
        formLiveData.removeObservers(owner)
        observer?.let { formLiveData.observe(owner, it) }
    }

    fun observeSubmission(owner: LifecycleOwner, observer: Observer<StateEvent>?) {
        submitForm.removeObservers(owner)
        observer?.let { submitForm.observe(owner, it) }
    }

    fun onSubmitForm(results: StateEvent) {
        submitForm.value = results
    }

    fun observeLanguageChanges(owner: LifecycleOwner, observer: Observer<Pair<String, (Boolean, String) -> Unit>?>?) {
        languageChange.removeObservers(owner)
        observer?.let { languageChange.observe(owner, it) }
    }

    fun onLanguageChanged(languageData: Pair<String, (success: Boolean, message: String) -> Unit>) {
        languageChange.value = languageData
    }
}
