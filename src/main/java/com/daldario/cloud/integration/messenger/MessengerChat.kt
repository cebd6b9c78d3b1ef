package com.daldario.cloud.integration.messenger

import android.content.Context
import android.util.Log
import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.utils.ErrorException
import com.daldario.cloud.core.utils.IOScope
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.runMain
import com.daldario.cloud.integration.bold.visitorapi.EndedReason
import com.daldario.cloud.integration.bold.visitorapi.PersonType
import com.daldario.cloud.integration.core.ChatState
import com.daldario.cloud.integration.core.IncomingStatement
import com.daldario.cloud.integration.core.LiveChatListener
import com.daldario.cloud.integration.core.OutgoingStatement
import com.daldario.cloud.integration.core.StateData
import com.daldario.cloud.integration.core.configuration.ConfigurationLoadStrategy
import com.daldario.cloud.integration.core.history.ChatDataProducer
import com.daldario.cloud.integration.core.history.ChatDataRequest
import com.daldario.cloud.integration.core.history.ChatDataResponse
import com.daldario.cloud.integration.messenger.translations.TranslationsRepository
import com.daldario.cloud.integration.utils.Typer
import com.daldario.cloud.messenger.transport.core.AgentMessage
import com.daldario.cloud.messenger.transport.core.MessengerTransport
import com.daldario.cloud.messenger.transport.util.Vault
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The messenger chat engine. [prepare] loads the deployment's settings ("Prepared" with
 * onConfiguration, or onError and "Unavailable"); then [start] opens the conversation
 * ("Created", then "Started" with chatStarted); agent messages come through messageArrived, and a
 * new agent name through operatorChanged; the conversation's end, by either side, gives "Ended"
 * with its EndedReason.
 * Listener calls come on the main thread. The conversation's token stays in the app's preferences
 * until [end], so a later start resumes it. History requests are answered from the conversation
 * that the server keeps for that token.
 */
class MessengerChat(
    context: Context,
    override var configurationLoadStrategy: ConfigurationLoadStrategy = MessengerLoadStrategy(TranslationsRepository(context)),
) : MessengerEngine, ChatDataProducer, MessengerTransport.Listener {

    private val context = context.applicationContext
    private val scope = IOScope()
    private var transport: MessengerTransport? = null
    private var vault: Vault? = null
    private var agentName: String? = null
    private var newSession = true
    /** The messages sent that the server has not yet confirmed, by the transport's id. */
    private val unconfirmed = HashMap<String, ChatStatement>()

    override lateinit var account: MessengerAccount
        private set

    override var chatListener: LiveChatListener? = null

    override var onChatDataResponse: ((chatDataRequest: ChatDataRequest) -> Unit)? = null

    override val chatState = ChatState(logger = { Log.d(TAG, it) }) { prevState, state, data ->
        chatListener?.stateChanged(prevState, state, data)
    }

    override fun isActive() = transport?.state == MessengerTransport.State.Connected

    override fun prepare(accountInfo: MessengerAccount) {
        account = accountInfo
        vault = PreferencesVault(context, accountInfo.deploymentId)
        transport = MessengerTransport(accountInfo.configuration(), vault!!).also { it.listener = this }
        scope.launch {
            val result = loadConfiguration(accountInfo)
            runMain {
                result.onSuccess {
                    chatState.set("Prepared")
                    chatListener?.onConfiguration(it)
                }.onFailure {
                    chatListener?.onError((it as? ErrorException)?.error ?: NRError("configuration_error", it.message))
                    chatState.set("Unavailable")
                }
            }
        }
    }

    /** Opens the conversation of the stored token, or a new one when none is stored. */
    override fun start() {
        newSession = vault?.run { fetch(keys.tokenKey).isNullOrEmpty() } ?: true
        transport?.connect()
    }

    /** Sends the text; throws when the conversation is not open. */
    override fun postMessage(message: String): String = send(OutgoingStatement(message))

    /**
     * Sends the statement's text and reports its status: 2 sent, -3 failed; 1 follows once the
     * server has it.
     */
    override fun postMessage(message: ChatStatement) {
        val status = runCatching { unconfirmed[send(message)] = message }.fold({ 2 }, { Log.w(TAG, "not sent: ${it.message}"); -3 })
        chatListener?.messageStatusChanged(message, status)
    }

    private fun send(statement: ChatStatement): String =
        checkNotNull(transport) { "Not prepared" }.sendMessage(statement.text, statement.sId)

    /** Closes the conversation and forgets it: the next start begins a new one. */
    override fun end(forceClose: Boolean) {
        transport?.disconnect()
        vault?.run { store(keys.tokenKey, "") }
    }

    /** Closes the connection; the conversation stays, to be resumed by a later engine. */
    override fun destruct() {
        transport?.listener = null
        transport?.disconnect()
        scope.cancel()
    }

    /**
     * Fetches the messages of the stored conversation, both sides, and answers through
     * onChatDataResponse; false when no conversation is stored.
     */
    override fun produceChatData(chatDataRequest: ChatDataRequest): Boolean {
        val transport = transport?.takeIf { vault?.run { fetch(keys.tokenKey).isNullOrEmpty() } == false } ?: return false
        scope.launch {
            runCatching { transport.fetchHistory() }.onSuccess { messages ->
                chatDataRequest.response = ChatDataResponse(messages.map {
                    (if (it.fromVisitor) OutgoingStatement(it.text, it.timestamp) else IncomingStatement(it.text, it.timestamp)).apply { sId = it.id }
                }, hasMore = false)
                chatDataRequest.requestStatus = ChatDataRequest.RequestStatus.Success
            }.onFailure { chatDataRequest.requestStatus = ChatDataRequest.RequestStatus.Error }
            onChatDataResponse?.invoke(chatDataRequest)
        }
        return true
    }

    override fun onStateChanged(state: MessengerTransport.State, reason: String?) = runMain {
        when (state) {
            MessengerTransport.State.Connecting -> chatState.set("Created")
            MessengerTransport.State.Connected -> {
                chatState.set("Started")
                chatListener?.chatStarted(newSession)
            }
            MessengerTransport.State.Ended -> chatState.set(StateData("Ended", EndedReason.Operator))
            MessengerTransport.State.Closed ->
                chatState.set(StateData("Ended", if (reason == "user") EndedReason.Visitor else EndedReason.Disconnected))
            MessengerTransport.State.Error -> {
                chatListener?.onError(NRError(NRError.ConnectionError, reason, InternalError.ConnectionError.format(reason)))
                chatState.set("Error")
            }
            MessengerTransport.State.Idle -> Unit
        }
    }

    override fun onMessageReceived(id: String) = runMain {
        unconfirmed.remove(id)?.let { chatListener?.messageStatusChanged(it, 1) }
    }

    override fun onMessage(message: AgentMessage) = runMain {
        if (message.agentName != null && message.agentName != agentName) {
            agentName = message.agentName
            chatListener?.operatorChanged(Typer(PersonType.Operator, message.agentName))
        }
        val statement = IncomingStatement(message.text, message.timestamp).apply { sId = message.id }
        chatListener?.messageArrived(statement)
    }

    /** The transport's vault, kept in the app's preferences, one per deployment. */
    private class PreferencesVault(context: Context, deploymentId: String) :
        Vault(Keys("messenger_$deploymentId", "token", "authToken")) {
        private val preferences = context.getSharedPreferences(keys.vaultName, Context.MODE_PRIVATE)

        override fun store(key: String, value: String) = preferences.edit().putString(key, value).apply()

        override fun fetch(key: String): String? = preferences.getString(key, null)
    }

    private companion object {
        const val TAG = "MessengerChat"
    }
}
