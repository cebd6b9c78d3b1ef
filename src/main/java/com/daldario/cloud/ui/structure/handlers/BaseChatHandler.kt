/*
 * A base ChatHandler that keeps its event listener through a soft reference, tracks whether the
 * chat was started and whether it is paused, and sends events on to that listener. State strings
 * become a StateEvent tagged with the handler's scope, then go through passEvent and runMain to
 * the listener's handleEvent. Incoming events that a subclass does not handle are passed on
 * unchanged. Subclasses supply the engine, scope and configuration repository, and they set
 * chatStarted.
 */
package com.daldario.cloud.ui.structure.handlers

import android.util.Log
import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.utils.Event
import com.daldario.cloud.core.utils.EventListener
import com.daldario.cloud.core.utils.runMain
import com.daldario.cloud.core.utils.softRef
import com.daldario.cloud.integration.core.StateEvent
import com.daldario.cloud.integration.core.configuration.ChatSettings
import com.daldario.cloud.integration.core.history.ChatDataProducer
import com.daldario.cloud.integration.utils.Uploader
import com.daldario.cloud.ui.adapter.ChatRepository
import com.daldario.cloud.ui.structure.configuration.UiConfigurations
import com.daldario.cloud.ui.utils.TrackingDispatcher
import java.lang.ref.SoftReference

private const val TAG = "BaseChatHandler"

abstract class BaseChatHandler : ChatHandler {

    /**
     * Once this reference is cleared by destruct or reclaimed, the listener reads as null and
     * events are dropped without error.
     */
    private var listenerRef: SoftReference<EventListener>? = null
    protected val listener: EventListener?
        get() = listenerRef?.get()
    protected fun listener(value: EventListener?) {
        listenerRef = value?.softRef()
    }

    protected var chatStarted = false
    protected var paused = false

    /**
     * Both flags count: a started chat that is paused gives false.
     */
    override fun isActive() = chatStarted && !paused

    /**
     * This getter builds a new DummyRepository on every read unless a subclass overrides it.
     */
    override val chatRepository: ChatRepository get() = ChatRepository.DummyRepository()

    internal open var uploader: Uploader? = null

    @Suppress("UNCHECKED_CAST")
    protected open fun <T : ChatSettings> initChatSettings(): T {
        return ChatSettings() as T
    }

    internal open var trackingDispatcher: TrackingDispatcher = TrackingDispatcher.Default()

    protected fun passEvent(event: Event) {
        // Nothing is sent when no listener is set or it has been reclaimed.
        listener?.runMain { it.handleEvent(event.type, event) }
    }

    protected open fun passStateEvent(event: StateEvent) {
        passEvent(event)
    }

    protected open fun passStateEvent(state: String, data: Any?=null) {
        passEvent(StateEvent(state, scope, data))
    }


    override fun setListener(listener: EventListener?) {
        this.listener(listener)
    }

    /**
     * What a handler does not handle itself goes on to its listener.
     */
    override fun handleEvent(name: String, event: Event) {
        // Subclasses override this for the events they consume and call up for the rest.
        passEvent(event)
    }


    override fun destruct() {
        Log.d(TAG, ":destruct")
        // Only the listener is released; chatStarted and paused keep their values.
        listenerRef?.clear()
    }

    override fun onPause() {
        Log.d(TAG, "${javaClass.name} :onPause")
        paused = true
    }

    override fun onResume() {
        Log.d(TAG, "${javaClass.name} :onResume")
        paused = false
    }

    override fun isEnabled(name: String, default: Boolean?, data: Any?): Boolean? {
        // An explicit default wins. With a null default, the feature defaults are looked up by
        // name, and the repository then gives the final answer.
        val def = default ?: UiConfigurations.FeaturesDefaults.isEnabled(name)

        return this.configurationRepository.isEnabled(name, def)
    }

    override fun getChatDataProducer(): ChatDataProducer = ChatDataProducer.Default()

    override fun postAccepted(message: ChatStatement) {}

    override fun provide(input: String) = input

    /**
     * The fallback is ignored and the id itself is returned.
     */
    override fun provide(id: String, fallback: String?) = id

    override fun updateCustomAttributes(customAttributes: Map<String, String>) {}

    override fun reconnectChat() {}

}
