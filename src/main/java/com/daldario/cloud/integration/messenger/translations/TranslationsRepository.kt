package com.daldario.cloud.integration.messenger.translations

import android.content.Context
import android.content.res.Configuration
import com.daldario.cloud.core.utils.getStringResource
import java.util.Locale

/** A language's texts of the messenger chat. */
class Translations(val language: String, val conversations: Conversations?) {
    class Conversations(
        val startConversationMessage: String?,
        val conversationStartedMessage: String?,
        val inputMessagePlaceholder: String?,
        val inputMessageSpeechPlaceholder: String?,
        val conversationRecoveryFailure: String?,
    )
}

/**
 * The messenger chat's texts per language, from the string resources of that locale (values-de
 * and so on; values holds the default). The string messenger_language names the language that a
 * resource folder's texts are in.
 */
class TranslationsRepository(context: Context) {
    private val context = context.applicationContext

    /** The texts of [lang], else those of [fallbackLang]; null when neither language has texts. */
    fun load(lang: String, fallbackLang: String): Translations? =
        load(lang).takeIf { it.isIn(lang) } ?: load(fallbackLang).takeIf { it.isIn(fallbackLang) }

    /** The texts of [lang], or the default texts, in their own language, when it has none. */
    fun load(lang: String): Translations {
        val localized = context.createConfigurationContext(
            Configuration(context.resources.configuration).apply { setLocale(Locale.forLanguageTag(lang)) }
        )
        fun text(name: String) = localized.getStringResource("messenger_$name")
        return Translations(
            text("language") ?: lang,
            Translations.Conversations(
                text("start_conversation"),
                text("conversation_started"),
                text("input_placeholder"),
                text("input_speech_placeholder"),
                text("conversation_recovery_failure"),
            )
        )
    }

    private fun Translations.isIn(lang: String) =
        Locale.forLanguageTag(language).language == Locale.forLanguageTag(lang).language
}
