package com.daldario.cloud.integration.bold

import android.content.Context
import com.daldario.cloud.core.utils.EventListener
import com.daldario.cloud.integration.bold.core.LanguageChangeRequest
import com.daldario.cloud.integration.bold.core.LanguageChangeResult
import com.daldario.cloud.integration.bold.core.UserTranscriptRequest
import com.daldario.cloud.integration.bold.visitorapi.Form
import com.daldario.cloud.integration.core.ChatEngine

interface BoldEngine : ChatEngine<BoldAccount, BoldChatListener>, EventListener {

    /**
     * Submit a form that contains the details from the user.
     * @param form The form to submit.
     */
    fun submitForm(form: Form)

    /**
     * Get the details of the current account.
     */
    fun accountDetails() : AccountDetails?

    /**
     * Change the chat language.
     * @param request Required data for a language change.
     * @param callback Will be called with the request result.
     */
    fun changeLanguage(request: LanguageChangeRequest, callback: ((LanguageChangeResult) -> Unit)?){
        // The default does not contact any service. It echoes the requested language and form data
        // back at once, and reports nothing when callback is null.
        callback?.invoke(LanguageChangeResult(request.language, request.formData))
    }

    /**
     * Get the user transcript for this chat session.
     */
    fun userTranscriptRequest(context: Context?, callback: (UserTranscriptRequest) -> Unit) {
        // The default ignores context and synchronously returns an empty transcript request.
        callback.invoke(UserTranscriptRequest())
    }
}
