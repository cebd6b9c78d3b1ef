/*
 * Runs a bot chat by handing conversation state, networking and listener storage to a
 * ConversationEngine, while it keeps the account and a lazily built event tracker. prepare stores
 * the account, then loads configuration in an IOScope coroutine and passes the settings or an
 * error to the listener. create reads that account and resolves a user id through the API. It then
 * either starts a conversation or reports the existing session id. Outgoing statements and
 * requests are stamped with the account's base URI and current conversation id before the engine
 * sends them, and destruct clears the listener, the engine and the tracker.
 */
package com.daldario.cloud.integration.bot

import android.util.Log
import com.daldario.cloud.core.model.EventTracker
import com.daldario.cloud.core.model.EventTrackerHandler
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.ErrorException
import com.daldario.cloud.core.utils.IOScope
import com.daldario.cloud.core.utils.MutableLazy
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.SystemUtil
import com.daldario.cloud.core.utils.network.OnDataResponse
import com.daldario.cloud.core.utils.network.Response
import com.daldario.cloud.integration.bot.models.OnStatementResponse
import com.daldario.cloud.integration.bot.models.PostbackRequest
import com.daldario.cloud.integration.bot.models.StatementRequest
import com.daldario.cloud.integration.bot.models.StatementResponse
import com.daldario.cloud.integration.bot.utils.BotEventTrackerHandler
import com.daldario.cloud.integration.bot.utils.EntitiesProvider
import com.daldario.cloud.integration.bot.utils.getBaseTrackParams
import com.daldario.cloud.integration.core.configuration.ConfigurationLoadStrategy
import kotlinx.coroutines.launch

open class BotChat constructor(override var configurationLoadStrategy: ConfigurationLoadStrategy = BotLoadStrategy()) : BotEngine {
    companion object {
        const val TAG = "BotChat"
    }

    private val engine = ConversationEngine()
    /**
     * Built on first read from the account's track params, so it should not be read before prepare
     * has set the account.
     */
    private var eventTrackerHandler: EventTrackerHandler? by MutableLazy {
        BotEventTrackerHandler(account.getBaseTrackParams())
    }

    override val eventTracker: EventTracker?
        get() = eventTrackerHandler

    /**
     * The account lives in the engine, so the engine and this class always see the same value;
     * only prepare and subclasses can replace it.
     */
    override var account: BotAccount
        get() = engine.account
        protected set(value) {
            engine.account = value
        }

    override fun isActive(): Boolean = engine.hasSession

    /**
     * The listener is stored in the engine, so callbacks the engine raises and those raised here
     * reach the same listener.
     */
    override var chatListener: BotChatListener?
        get() = engine.botChatListener()
        set(value) {
            engine.botChatListener(value)
        }

    override fun setEntitiesProvider(provider: EntitiesProvider?) {
        engine.entitiesProvider = provider
    }

    override fun prepare(accountInfo: BotAccount) {
        // Assigned before the coroutine starts, so the configuration load and any later create use
        // this account.
        account = accountInfo

        // Loading the chat configuration
        IOScope().launch {
            // A failure that is not an ErrorException is wrapped as an NRError with code
            // configuration_error and the exception message.
            configurationLoadStrategy.load(account)
                .onFailure { error ->
                    chatListener?.onError((error as? ErrorException)?.error ?: NRError("configuration_error", error.message))
                }
                .onSuccess { settings ->
                    Log.i(TAG, ">>> Configuration loaded")
                    (settings as? BotChatSettings)?.eventTrackingSamplingLevel
                        ?.let {
                            // Forwarded only when the settings are BotChatSettings with a non-null
                            // level; reading the handler here builds it if needed.
                            eventTrackerHandler?.onSamplingLevelChanged(it)
                        }
                    chatListener?.onConfiguration(settings)
                }
        }
    }

    override fun create() {
        // The server's user id is kept when it reports a changed user or no userId was passed.
        getUserToken(account.userId) { userId: String? ->
            userId?.let { account.userId = it }
            // With a live session no second conversation is made; the listener just gets the
            // current conversation id.
            if (!engine.hasSession) {
                engine.createConversation(account.accountEntities)
            } else chatListener?.onSessionCreated(engine.conversationId())
        }
    }

    private fun getUserToken(userId: String?, callback: (String?) -> Unit) {
        engine.api.let { api ->
            api.getUserToken(userId, object : OnDataResponse.Defaults<UserData>() {
                override fun onResponse(response: Response<UserData>) {
                    val data = response.data
                    // Example: local id u1, server id u2 with userChanged false gives null, so u1
                    // stays; a null or empty local id always takes u2.
                    callback(data?.userId?.takeIf { data.userChanged == true || userId.isNullOrEmpty() })
                }

                // Without a user id the conversation is still created, and reports its own errors.
                override fun onError(error: NRError) = callback(null)
            })
        }
    }

    /**
     * Returns the request's sId at once, before any response; the response itself goes to the
     * listener.
     */
    override fun postMessage(message: String): String {
        val request = StatementRequest(message, SystemUtil.generateTimestamp(), StatementScope.NanoBotScope)
        // Handles statement response
        postStatement(request, object : OnStatementResponse {
            override fun onResponse(response: StatementResponse) {
                chatListener?.onResponse(response)
            }
        })
        return request.sId
    }

    /**
     * Returns whatever int the engine's postStatement gives.
     */
    override fun postStatement(statement: StatementRequest, callback: OnStatementResponse?): Int {
        prepareRequest(statement)
        return engine.postStatement(statement, callback)
    }

    override fun report(reportType: String, apiName: String?, articleId: String?, statement: String?) {
        engine.api.reportChanneling(reportType, apiName, articleId, statement)
    }

    override fun requestTimedFeedback(completion: OnStatementResponse) {
        engine.api.createFeedbackResponse(account.info.id, completion)
    }

    override fun <T> postRequest(request: StatementRequest, callback: OnDataResponse<T>?) {
        prepareRequest(request)
        engine.postApi(request, callback)
    }

    /**
     * Mutates the request in place; the conversation id is read now, so it reflects the session
     * state at the moment of sending.
     */
    private fun prepareRequest(request: StatementRequest) {
        request.baseUri(account.baseUri.build()).conversationId(engine.conversationId())
    }

    override fun requestWelcomeArticle(welcomeMessageId: String?, callback: OnStatementResponse) {
        // A null id or "0" skips the network and answers with an empty StatementResponse; id 42
        // posts the postback NEW_MESSAGE:42.
        welcomeMessageId?.takeIf { it != "0" }?.let {
            val request = PostbackRequest()
            request.postback = "NEW_MESSAGE:$it"
            postStatement(request, callback)
        } ?: callback.onResponse(StatementResponse())
    }

    override fun destruct() {
        Log.d(TAG, ":destruct")
        // Setting null also clears the listener inside the engine, so the engine's teardown
        // reaches no listener.
        chatListener = null
        engine.destruct()
        eventTrackerHandler?.release()
        eventTrackerHandler = null
    }
}
