/*
 * Describes a user action as an Event of kind "user_action", with optional scope, payload and
 * post-event callback. Several overloads fill defaults. The companion holds action names plus a
 * lint annotation limiting string parameters to a subset of them.
 */
package com.daldario.cloud.integration.core

import androidx.annotation.StringDef
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.Event

open class UserEvent
    /**
     * The primary constructor defaults scope to UnknownScope and leaves data and postEvent null;
     * each secondary constructor delegates here with an explicit null callback.
     */
    constructor(
        val action:String,
        scope: StatementScope = StatementScope.UnknownScope,
        data: Any? = null,
        postEvent: (() -> Unit)? = null
    ):Event("user_action", scope, data, postEvent) {

    constructor(action: String, scope: StatementScope) : this(action,scope, null, null)
    constructor(action: String, scope: StatementScope, data: Any?) : this(action, scope, data, null)
    // Here data comes before scope and scope has no default, so a call that omits data must name
    // the scope argument.
    constructor(action: String, data: Any? = null, scope: StatementScope) : this(action,scope, data, null)
    constructor(action: String) : this(action,StatementScope.UnknownScope,null, null)

    companion object {

        const val ActionTyping = "userTyping"
        const val ActionEndChat = "endChat"
        const val ActionArticle = "open_article"
        const val ActionLinkedArticle = "linked_article"
        const val ActionInputStart = "inputStart"
        const val ActionInputEnd = "inputEnd"
        const val ActionLink = "link_clicked"
        const val ActionOptionSelection = "option_selection"
        const val QuickOptionSelection = "quick_option_selection"
        const val ActionPhone = "phone_number_clicked"
        const val ActionSpeechStart = "speech_start"
        const val ActionSpeechEnd = "speech_end"
        const val ActionSpeechRequest = "speech_request"
        const val ActionFeedback = "feedback"
        const val ActionFileUpload = "file_upload"

        // Parameters marked @Actions are lint-checked against only the strings listed below;
        // QuickOptionSelection and ActionSpeechRequest are not in the list.
        @Retention(AnnotationRetention.SOURCE)
        @Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.CONSTRUCTOR)
        @StringDef(
            ActionTyping,
            ActionEndChat,
            ActionArticle,
            ActionInputStart,
            ActionInputEnd,
            ActionLink,
            ActionOptionSelection,
            ActionPhone,
            ActionSpeechStart,
            ActionSpeechEnd,
            ActionFeedback,
            ActionLinkedArticle,
            ActionFileUpload
        )
        annotation class Actions
    }
}
