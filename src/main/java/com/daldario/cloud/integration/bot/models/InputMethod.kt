/*
 * Encodes how user input was produced as an Int bit mask wrapped in an inline value class. The
 * plus operator merges a later method into the current one. The name, trackingForm and
 * toInputSource properties each map the mask to a label, using different matching rules.
 */
package com.daldario.cloud.integration.bot.models

import kotlin.jvm.JvmInline

/**
 * Input method flags wrapped as an inline value class.
 */
@JvmInline
value class InputMethod(val type: Int) {
    companion object {
        val None = InputMethod(0b00000)
        /**
         * Bit patterns: ManuallyTyped is 33, Voice is 34, and Autocomplete is 51. Autocomplete
         * contains all of Voice's bits, because 51 and 34 gives 34.
         */
        val ManuallyTyped = InputMethod(0b100000 or 0b000001)
        val Voice = InputMethod(0b100000 or 0b000010)
        val Autocomplete = InputMethod(0b110000 or 0b000011)
    }

    fun sameAs(other: Any?): Boolean {
        // This returns false for null or for any non-InputMethod argument.
        return type == (other as? InputMethod)?.type
    }

    operator fun plus(updatedMethod: InputMethod): InputMethod {
        // Merging happens only when ManuallyTyped is added to a non-None method; any other update
        // replaces the method. For example, Voice plus ManuallyTyped gives 35.
        return if (!sameAs(None) && updatedMethod.sameAs(ManuallyTyped)) {
            InputMethod(updatedMethod.type or type)
        } else {
            updatedMethod
        }
    }

    val name: String
        get() = when {
            // Autocomplete must be tested first, because its bits also pass the Voice mask test. A
            // merged value of 35 passes that test too and yields ConversationVoice.
            type == Autocomplete.type -> "BotAutoComplete"
            (type and Voice.type) == Voice.type -> "ConversationVoice"
            else -> ""
        }

    val trackingForm: String
        get() = when (type) {
            Autocomplete.type -> "auto-complete"
            Voice.type -> "voice"
            else -> "typed message"
        }

    fun toInputSource(): String = when (type) {
        ManuallyTyped.type -> ""
        Voice.type -> "ConversationVoice"
        Autocomplete.type -> "BotAutoComplete"
        else -> ""
    }

}
