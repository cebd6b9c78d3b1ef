/*
 * Describes a change in the user's typing state as a "userTyping" user event. Its data flag is
 * true while input is in progress or the input source changed, and false once input stopped.
 */
package com.daldario.cloud.ui.structure

import com.daldario.cloud.integration.bot.models.InputMethod
import com.daldario.cloud.integration.core.UserEvent

open class UserInputEvent internal constructor(
    val input: InputMethod = InputMethod.None,
    @InputStatus val status: Int
) :
    UserEvent(
        "userTyping",
        data = status == InputInProgress || status == SourceChanged,
    ) {

    companion object {

        // constants for status values
        const val InputInProgress = 0
        /**
         * With InputStopped (1), the data flag passed to the event is false. The other two status
         * constants give true.
         */
        const val InputStopped = 1
        const val SourceChanged = 2

        private fun String.toInputMethod(): InputMethod = when (this) {
            "" -> InputMethod.ManuallyTyped
            "BotAutoComplete" -> InputMethod.Autocomplete
            "ConversationVoice" -> InputMethod.Voice
            else -> InputMethod.None
        }

        // marks values of the status constants
        @Retention(AnnotationRetention.SOURCE)
        annotation class InputStatus
    }

    val source: String get() = input.toInputSource()
}
