package com.daldario.cloud.ui.structure

import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.Event
import com.daldario.cloud.integration.core.configuration.ChatSettings
import com.daldario.cloud.ui.structure.configuration.ChatUIProvider

/**
 * A chat's configuration, handed to its listener as "configurations": the listener may change the
 * settings and the look and hand them back through configurationDispatcher.
 */
class ConfigurationEvent(
    val chatSettings: ChatSettings,
    val uiConfiguration: ChatUIProvider? = null,
    scope: StatementScope = StatementScope.UnknownScope,
    val configurationDispatcher: (ChatSettings, ChatUIProvider) -> Unit
) : Event("configurations", scope, chatSettings)
