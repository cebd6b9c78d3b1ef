/*
 * Loads chat settings for a messenger account in three steps. It fetches the deployment
 * configuration through a transport, parses it into settings, and localizes them when a
 * translations repository is present. load is the core path. checkAvailability runs load on an IO
 * scope and reports the outcome on the main dispatcher through a callback. Each failure is
 * returned as a Result holding an ErrorException with a configuration_error code, and the
 * companion adds a sample config builder and a conversion from deployment config to messenger
 * settings.
 */
package com.daldario.cloud.integration.messenger

import com.daldario.cloud.core.model.Parser
import com.daldario.cloud.core.utils.ErrorException
import com.daldario.cloud.core.utils.IOScope
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.getContrastHexColor
import com.daldario.cloud.integration.core.AccountInfo
import com.daldario.cloud.integration.core.UnavailableReason
import com.daldario.cloud.integration.core.annotations.SessionInfoKeys
import com.daldario.cloud.integration.core.configuration.ChatSettings
import com.daldario.cloud.integration.core.configuration.ConfigurationLoadStrategy
import com.daldario.cloud.integration.messenger.translations.TranslationsRepository
import com.daldario.cloud.integration.utils.AvailabilityResult
import com.daldario.cloud.integration.utils.ChatAvailabilityProvider
import com.daldario.cloud.messenger.transport.core.MessengerTransport
import com.daldario.cloud.messenger.transport.shyrka.receive.Apps
import com.daldario.cloud.messenger.transport.shyrka.receive.Auth
import com.daldario.cloud.messenger.transport.shyrka.receive.Conversations
import com.daldario.cloud.messenger.transport.shyrka.receive.DeploymentConfig
import com.daldario.cloud.messenger.transport.shyrka.receive.FileUpload
import com.daldario.cloud.messenger.transport.shyrka.receive.JourneyEvents
import com.daldario.cloud.messenger.transport.shyrka.receive.LauncherButton
import com.daldario.cloud.messenger.transport.shyrka.receive.Messenger
import com.daldario.cloud.messenger.transport.shyrka.receive.Styles
import com.daldario.cloud.messenger.transport.util.Vault
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MessengerLoadStrategy(
    private val translationsRepository: TranslationsRepository? = null,
) : ConfigurationLoadStrategy, ChatAvailabilityProvider {
    /**
     * Replaceable parser; when it is null or parses to null, load returns an "Unknown" failure
     * instead of settings.
     */
    override var parser: Parser<Any, ChatSettings>? = DeploymentConfigParser()

    /**
     * When left null, load builds a fresh transport on every call from the account's
     * configuration, paired with a vault whose store discards values.
     */
    var messengerTransport: MessengerTransport? = null

    override suspend fun load(account: AccountInfo): Result<ChatSettings> {
        // Any account that is not a MessengerAccount fails with client_error before any transport
        // is built or fetch is made.
        val account = account as? MessengerAccount ?: return onError(
            "client_error",
            "MessengerAccount was expected"
        )

        // Any exception from building the transport or fetching is reported as exception_error,
        // and the exception's own message is replaced by the formatted InternalError text.
        val config = try {
            (messengerTransport ?: MessengerTransport(account.configuration(), object : Vault(Vault.Keys("", "", "")) {
                override fun store(key: String, value: String) {}
                override fun fetch(key: String): String? = ""

            })).fetchDeploymentConfig()
        } catch (e: Exception) {

            return onError(
                "exception_error",
                InternalError.ConfigurationLoadError.format()
            )
        }

        // The parsed value is cast to MessengerSettings, then localized before being wrapped as a
        // success.
        return parser?.parse(config)?.let {
            Result.success(localizeSettings(it as MessengerSettings, account))
        } ?: onError("Unknown", "Something went wrong while fetching configurations")


    }

    override fun checkAvailability(
        account: AccountInfo,
        callback: (result: AvailabilityResult) -> Unit
    ) {
        IOScope().launch {
            // An ErrorException keeps its own NRError; any other throwable becomes a
            // ServiceUnavailable error carrying the throwable's message.
            load(account).onFailure { e ->
                withContext(Dispatchers.Main) {
                    callback.invoke(AvailabilityResult(account, false).apply {
                        reason = UnavailableReason.Error
                        error = (e as? ErrorException)?.error ?: NRError(
                            "ServiceUnavailable",
                            "Unknown",
                            e.message
                        )
                    })
                }
            }.onSuccess { config ->
                withContext(Dispatchers.Main) {
                    // Available only when enabled is exactly true, so a null flag counts as
                    // unavailable; the reason is set to ServiceDisabled in both outcomes.
                    callback.invoke(AvailabilityResult(
                        account,
                        config.enabled == true
                    ).apply { reason = UnavailableReason.ServiceDisabled })
                }
            }
        }
    }

    /**
     * Example: onError("client_error", "MessengerAccount was expected") fails with
     * NRError("configuration_error", "client_error", "MessengerAccount was expected").
     */
    private fun onError(reason: String?, message: String?): Result<ChatSettings> {
        return Result.failure(exception = ErrorException(NRError("configuration_error", reason, message)))
    }

    companion object {
        /**
         * Builds a placeholder deployment configuration with the given languages and auto-start flag.
         */
        @JvmStatic
        fun dummyDeploymentConfig(
            languages: List<String> = listOf(),
            defaultLanguage: String = "en-us",
            conversationAutostartEnabled: Boolean = false
        ): DeploymentConfig = DeploymentConfig(
            "", "", languages, defaultLanguage, "",
            Messenger(
                true,
                Apps(
                    Conversations(
                        "",
                        autoStart = Conversations.AutoStart(conversationAutostartEnabled)
                    )
                ),
                Styles("#ff0000"),
                LauncherButton("none"),
                FileUpload(listOf())
            ),
            JourneyEvents(false),
            DeploymentConfig.Status.Active,
            Auth(false)
        )

        /**
         * Enabled needs both an Active status and messenger.enabled. Incoming and system bubbles
         * use a fixed grey with a contrasting font, while outgoing bubbles take the deployment's
         * primary color.
         */
        fun DeploymentConfig.toMessengerConfig(): MessengerSettings =
            MessengerSettings().also {
                it.enabled = status == DeploymentConfig.Status.Active && messenger.enabled
                (it.uiSettings as MessengerUIConfig).apply {
                    incomingUI = MessageConfig().apply {
                        enableAvatar = false
                        messageFontColor = "#eaeaea".getContrastHexColor()
                        messageColor = "#eaeaea"

                    }
                    outgoingUI = MessageConfig().apply {
                        enableAvatar = false
                        messageFontColor = messenger.styles.primaryColor.getContrastHexColor()
                        messageColor = messenger.styles.primaryColor

                    }
                    systemUI = MessageConfig().apply {
                        messageFontColor = "#eaeaea".getContrastHexColor()
                        messageColor = "#eaeaea"

                    }
                }
                it.conversationAutoStartEnabled = messenger.apps.conversations.autoStart.enabled
                it.defaultLanguage = defaultLanguage
                it.languages = languages
            }

    }

    /**
     * Without a repository the parsed settings come back unchanged, with no language or branding
     * set.
     */
    private suspend fun localizeSettings(settings: MessengerSettings, account: MessengerAccount): MessengerSettings {
        val repository = translationsRepository ?: return settings
        val configuredLanguages = settings.languages ?: emptyList()
        val defaultLanguage = settings.defaultLanguage ?: "en-us"
        // The session language counts only if it is a String listed in the configured languages.
        // Example: configured [en-us, fr] with session "de" gives null, so only the default is
        // loaded.
        val langCode = (account.info.extraData[SessionInfoKeys.Language] as? String)
            ?.takeIf { it in configuredLanguages }

        val translations = langCode?.let { repository.load(it, defaultLanguage) }
            ?: repository.load(defaultLanguage)

        // The active language comes from the loaded translations, not from the requested code.
        settings.activeLanguage = translations.language

        val conversations = translations.conversations
        // A key whose text is missing (no conversations section, say) is left out.
        settings.branding = mapOf(
            "startConversationMessage" to conversations?.startConversationMessage,
            "conversationStartedMessage" to conversations?.conversationStartedMessage,
            "inputMessagePlaceholder" to conversations?.inputMessagePlaceholder,
            "inputMessageSpeechPlaceholder" to conversations?.inputMessageSpeechPlaceholder,
            "conversationRecoveryFailure" to conversations?.conversationRecoveryFailure,
        ).mapNotNull { (key, text) -> text?.let { key to it } }.toMap()

        // The same instance passed in is mutated and returned.
        return settings
    }

}
