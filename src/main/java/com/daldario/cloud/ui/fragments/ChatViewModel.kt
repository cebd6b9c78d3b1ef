package com.daldario.cloud.ui.fragments

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.Event
import com.daldario.cloud.ui.adapter.ChatRepository
import com.daldario.cloud.ui.structure.configuration.ConfigurationRepository
import com.daldario.cloud.ui.utils.SingleLiveData

/**
 * What the chat screen and its handler share: the repository of the list, the configuration of
 * each chat scope on screen, and the events of the screen, which the handler observes.
 */
class ChatViewModel : ViewModel() {
    var chatRepository: ChatRepository? = null

    private val events = SingleLiveData<Event>()
    private val configurations = linkedMapOf<StatementScope, ConfigurationRepository<*>>()

    /** Hands each event of the screen to onEvent while the owner is active. */
    fun observeEventHandling(owner: LifecycleOwner, onEvent: (Event?) -> Unit) {
        events.observe(owner) { onEvent(it) }
    }

    /** Passes an event of the screen (a user's action, a component's event) on to the handler. */
    fun postEvent(event: Event) {
        events.value = event
    }

    fun storeScopeConfiguration(scope: StatementScope, configurationRepository: ConfigurationRepository<*>) {
        configurations[scope] = configurationRepository
    }

    fun removeScopeConfiguration(scope: StatementScope) {
        configurations.remove(scope)
    }

    /** The configuration of the scope, or else of the first scope on screen. */
    fun scopeConfiguration(scope: StatementScope): ConfigurationRepository<*>? =
        configurations[scope] ?: configurations.values.firstOrNull()

    fun releaseRepository() {
        chatRepository = null
    }
}
