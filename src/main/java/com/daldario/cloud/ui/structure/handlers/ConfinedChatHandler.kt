/*
 * Declares the chat operations a handler offers outside the UI: starting and ending a chat,
 * posting, uploading files, changing language, custom attributes and reconnecting. Most have empty
 * default bodies, so implementers override only what they support. Scope, isLiveChat, isActive,
 * updateCustomAttributes and reconnectChat must be supplied. Feature checks come from
 * EnalabilityValidator.
 */
package com.daldario.cloud.ui.structure.handlers

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.integration.bold.core.LanguageChangeRequest
import com.daldario.cloud.integration.bold.core.LanguageChangeResult
import com.daldario.cloud.integration.core.AccountInfo
import com.daldario.cloud.integration.core.UploadResult
import com.daldario.cloud.integration.core.configuration.EnalabilityValidator
import com.daldario.cloud.integration.utils.FileUploadInfo

interface ConfinedChatHandler : EnalabilityValidator {

    fun destruct() {}

    val scope: StatementScope

    fun isLiveChat(): Boolean

    fun post(message: ChatStatement) {}

    fun isActive(): Boolean

    fun startChat(accountInfo: AccountInfo) {}

    fun endChat(forceClose: Boolean = false) {}

    fun updateCustomAttributes(customAttributes: Map<String, String>)

    /**
     * The default body never invokes uploadCompletion, so callers get no result unless this is
     * overridden.
     */
    fun uploadFile(uploadInfo: FileUploadInfo, uploadCompletion: ((UploadResult) -> Unit)? = null) {}

    fun reconnectChat()

    fun changeLanguage(
        request: LanguageChangeRequest,
        completion: ((LanguageChangeResult) -> Unit)? = null
    ) {
    }
}
