package com.daldario.cloud.integration.messenger

import com.daldario.cloud.core.model.Parser
import com.daldario.cloud.integration.core.configuration.ChatSettings
import com.daldario.cloud.integration.messenger.MessengerLoadStrategy.Companion.toMessengerConfig
import com.daldario.cloud.messenger.transport.shyrka.receive.DeploymentConfig

/** Turns a deployment's configuration into MessengerSettings; null for any other input. */
class DeploymentConfigParser : Parser<Any, ChatSettings> {
    override fun parse(input: Any): ChatSettings? = (input as? DeploymentConfig)?.toMessengerConfig()
}
