package com.daldario.cloud.integration.core

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.EventTracker
import com.daldario.cloud.core.utils.IOScope
import com.daldario.cloud.integration.core.configuration.ChatSettings
import com.daldario.cloud.integration.core.configuration.ConfigurationLoadStrategy
import kotlinx.coroutines.withContext

/**
 * ChatEngine is the main interface required for implementation of new client types for Daldario Chat.
 * The engine by itself isn't enough, it needs some initial tools in order to actually run.
 * These tools are provided as wrapper classes, basic versions of those wrapper classes can be found from
 * core package, while classes for chat specific client should extend them if needed.
 */
interface ChatEngine<Acc : AccountInfo, LST : ChatListener> {
    /**
     * Prepare for running chat client. Initialize the data classes required for building the client.
     *
     * @param accountInfo represents client details and credentials, who uses this app
     */
    fun prepare(accountInfo: Acc) {}

    /**
     * Used to initialize chat properly with provided account data, should be called after [prepare].
     * It's up to engine implementation if start logic is inside this method call or will be managed in separate thread.
     * In some cases authentication to chat can be done in such awaiting way and afterwards we will get awaiting states
     * to operate.
     */
    fun start() {}

    /**
     * Creates the engine. Does nothing by default.
     */
    fun create() {}

    /**
     * Posts message to chat.
     * @param message the statement to post
     */
    fun postMessage(message: ChatStatement) {}

    /**
     * Posts message to chat.
     * @param message the text to post
     * @return id of the posted message
     */
    fun postMessage(message: String): String = "DUMMY_ID"

    /**
     * Ends chat. It should close web socket connection, clean chat state information as is it won't be used again.
     * After this engine can be used in case a new valid [prepare] is called.
     */
    fun end(forceClose: Boolean) {}

    /**
     * Will reconnect to chat if it established before and finished unexpectedly.
     */
    fun reconnect() {}

    /**
     * Will destruct chat, cancel all coroutines that are still running.
     */
    fun destruct() {}

    /**
     * Retrieves current [ChatState] for this engine.
     */
    val chatState: ChatState
        get() = ChatState()

    /**
     * No event tracking by default; engines that track events override this.
     */
    val eventTracker: EventTracker?
        get() = null

    /**
     * True if chat was discovered from server and Idle state is not a first one occurred.
     */
    fun isActive(): Boolean {
        return false
    }

    /**
     * No-op engine built only from defaults: nothing is sent, postMessage(String) returns
     * "DUMMY_ID", and the account has an empty apiKey.
     */
    class DummyEngine : ChatEngine<Account, ChatListener> {
        override var chatListener: ChatListener? = null
        override val account: Account = Account()
        /**
         * Must be set before loadConfiguration, which delegates to it.
         */
        override var configurationLoadStrategy: ConfigurationLoadStrategy = ConfigurationLoadStrategy.Default()
    }

    /**
     * Describes how to load [ChatSettings] for chat engine.
     */
    var configurationLoadStrategy: ConfigurationLoadStrategy

    /**
     * Nullable, so engines must cope with no listener being attached.
     */
    var chatListener: LST?

    val account: Acc


    /**
     * Creates [ChatSettings] instance. It can use predefined config or load it remotely.
     * This must be called on init stage of the [ChatEngine] instance, unless it was done by another way.
     */
    suspend fun loadConfiguration(account: Acc): Result<ChatSettings> = withContext(IOScope().coroutineContext) {
        // Runs on IOScope's context, so a caller on the main thread is not blocked while settings
        // load. Failures come back in the Result from the strategy.
        return@withContext configurationLoadStrategy.load(account)
    }
}
