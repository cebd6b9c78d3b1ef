/*
 * Keeps one bot conversation session and sends user statements through BotChatAPI. A session
 * exists once createConversation has stored a non-blank id in account.info, and postStatement
 * sends only while one exists. Each response is checked for errors, then for missing entities,
 * which entitiesProvider supplies before the same request is sent again. Then the text is scanned
 * for {{method(args)}} placeholders, which the provider resolves into text and actions one at a
 * time. The finished response goes to the request's own callback, or else to the weakly held
 * listener, and conversation errors start a new session.
 */
package com.daldario.cloud.integration.bot

import com.daldario.cloud.core.utils.Completion
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.SystemUtil
import com.daldario.cloud.core.utils.network.OnDataResponse
import com.daldario.cloud.core.utils.network.Response
import com.daldario.cloud.core.utils.toJson
import com.daldario.cloud.core.utils.weakRef
import com.daldario.cloud.integration.bot.models.CreateConversationResponse
import com.daldario.cloud.integration.bot.models.Entity
import com.daldario.cloud.integration.bot.models.NRAction
import com.daldario.cloud.integration.bot.models.NRConversationMissingEntities
import com.daldario.cloud.integration.bot.models.OnStatementResponse
import com.daldario.cloud.integration.bot.models.PersonalInfoRequest
import com.daldario.cloud.integration.bot.models.StatementRequest
import com.daldario.cloud.integration.bot.models.StatementResponse
import com.daldario.cloud.integration.bot.utils.EntitiesProvider
import com.daldario.cloud.integration.bot.utils.StatementTokenizer
import com.daldario.cloud.integration.core.SessionInfo
import com.daldario.cloud.integration.core.isTextOnly
import java.lang.ref.WeakReference

internal class ConversationEngine {
    internal val api = BotChatAPI()
    internal var entitiesProvider: EntitiesProvider? = null
    /**
     * The setter copies each new account into api, so requests always use the current account.
     */
    var account: BotAccount = BotAccount("")
     set(value) {
         field = value
         api.account = value
     }


    private val statementTokenizer = StatementTokenizer()

    /**
     * Held weakly, so the engine does not keep the listener alive; once it is collected,
     * botChatListener() returns null and notifications are dropped.
     */
    private var wBotChatListener: WeakReference<BotChatListener>? = null
    /**
     * Set while a creation request is in flight and cleared in both callbacks, so overlapping
     * calls from onStatementError send only one request.
     */
    private var pendingConversationCreation = false

    internal val hasSession: Boolean
        get() = account.info.id.isNotBlank()

    fun conversationId(): String {
        return account.info.id
    }

    fun botChatListener(): BotChatListener? {
        return wBotChatListener?.get()
    }

    fun botChatListener(value: BotChatListener?) {
        wBotChatListener = value?.let { weakRef(it) }
    }

    /**
     * The default conversationInfo is read at call time; it gets the new id and is then stored
     * back as account.info.
     */
    internal fun createConversation(
        accountEntities: AccountEntities? = null,
        conversationInfo: SessionInfo = account.info
    ) {
        // A call made while another is pending is dropped, including any accountEntities it
        // passed.
        if (pendingConversationCreation) return

        pendingConversationCreation = true
        api.createConversationSession(
            account,
            isTextOnly(account.info),
            accountEntities,
            object : OnDataResponse.Defaults<CreateConversationResponse>() {
                override fun onResponse(response: Response<CreateConversationResponse>) {
                    val sessionId = response.data?.id
                    if (sessionId != null) {
                        conversationInfo.id = sessionId
                        account.info = conversationInfo
                        botChatListener()?.onSessionCreated(sessionId)
                    } else {
                        // This error already has conversation_creation_error as its code, so
                        // onError passes it to the listener without wrapping.
                        onError(NRError("conversation_creation_error", "Empty response"))
                    }

                    pendingConversationCreation = false
                }

                override fun onError(error: NRError) {
                    pendingConversationCreation = false
                    // The old session info is discarded on any failure, so hasSession reflects
                    // only a successfully created session.
                    account.info = SessionInfo()
                    // A foreign error such as network_error becomes conversation_creation_error
                    // with network_error as its second argument; when the server connection is
                    // unavailable, connection_not_available_error is used there instead.
                    val wrappedError = if (error.errorCode != "conversation_creation_error") {
                        val errorCode = if(error.isServerConnectionNotAvailable()) {
                            "connection_not_available_error"
                        } else {
                            error.errorCode
                        }
                        NRError("conversation_creation_error", errorCode, error.description)
                    } else {
                        error
                    }
                    botChatListener()?.onError(wrappedError)

                }
            })
    }

    private fun sendStatement(statement: StatementRequest) {

        api.postApi(
            statement,
            object : OnStatementResponse.Defaults() {
                override fun onResponse(response: Response<StatementResponse>) {
                    val data = response.data
                    // A null or empty payload counts as an error; otherwise the payload's own
                    // error decides, and a null one means success.
                    val error = if (data == null) {
                        NRError.emptyError()
                    } else if (data.isEmpty()) {
                        NRError.emptyError()
                    } else {
                        data.error
                    }
                    if (error != null) {
                        onStatementFailure(error, statement)
                        return
                    }
                    // Reaching this point means data was neither null nor empty.
                    val statementResponse = data as StatementResponse
                    // Attaching the request lets callClientMethod later deliver to the request's
                    // callback.
                    statementResponse.statementRequest(statement)
                    statementResponse.text = statementResponse.text
                    val missingEntities = statementResponse.missingEntities
                    // Without an entitiesProvider, missing entities are ignored and the response
                    // is delivered as it is.
                    if (missingEntities.size > 0 && entitiesProvider != null) {
                        entitiesProvider!!.provide(missingEntities, object : Completion<ArrayList<Entity>> {
                            override fun onComplete(data: ArrayList<Entity>) {
                                // Resolves to the List overload, which resends the same request
                                // with the entities as JSON; the new response goes through this
                                // same check again.
                                sendMissingEntities(data, statement)
                            }
                        })
                    } else {
                        callClientMethod(statementResponse)
                    }
                }

                override fun onError(error: NRError) {
                    onStatementFailure(error, statement)
                }
            })
    }

    /**
     * The reason must be read from errorCode before errorCode is overwritten: for example, code
     * network_error becomes code statement_error with reason network_error.
     */
    private fun onStatementFailure(error: NRError, statement: StatementRequest) {
        if (error.isConversationError()) {
            error.reason = "Conversation_not_found"
        } else {
            error.reason = error.errorCode
        }
        error.errorCode = "statement_error"
        onStatementError(error, statement, statement.callback)
    }

    fun postApi(apiRequest: StatementRequest, callback: OnDataResponse<*>?) {
        api.postApi(apiRequest, callback)
    }

    /**
     * Returns 2 when the request was sent and -3 when there is no session; in that case the
     * callback gets the error synchronously.
     */
    fun postStatement(request: StatementRequest, callback: OnStatementResponse?): Int {
        request.callback(callback)

        // A nonzero timestamp is kept, so a retried request keeps its first time.
        if (request.timestamp == 0L) {
            request.timestamp = SystemUtil.generateTimestamp()
        }

        var status = -3

        if (hasSession) {
            status = 2
        }

        when (status) {
            2 -> {
                sendStatement(request)
            }
            else -> {
                val error = NRError("statement_error", "Conversation_not_found")
                onStatementError(error, request, request.callback)

            }
        }

        return status
    }

    /**
     * Storing the failed request in error.data lets the caller resend it once the new conversation
     * exists.
     */
    private fun onStatementError(error: NRError, failedStatement: StatementRequest, callback: OnStatementResponse?) {
        if (error.isConversationError()) {
            createConversation(account.accountEntities)
        }
        error.data = failedStatement
        if (callback != null) {
            callback.onError(error)
        }
    }

    private fun sendMissingEntities(missingEntities: List<Entity>?, statementRequest: StatementRequest) {
        if (missingEntities == null) {
            val error = NRError(
                "statement_error",
                "missing_params_error",
                "NRConversationMissingEntities are missing"
            )
            onStatementFailure(error, statementRequest)
            return
        }
        statementRequest
            .conversationId(conversationId())
            .entities(toJson(missingEntities))

        sendStatement(statementRequest)
    }


    /**
     * Unlike the List overload, this one serializes entities with toString rather than toJson.
     */
    private fun sendMissingEntities(missingEntities: NRConversationMissingEntities?, statementRequest: StatementRequest) {
        if (missingEntities == null) {
            val error = NRError(
                    "statement_error",
                    "missing_params_error",
                    "NRConversationMissingEntities are missing")
            onStatementFailure(error, statementRequest)
            return
        }
        statementRequest
                .conversationId(conversationId())
                .entities(missingEntities.toString())

        sendStatement(statementRequest)
    }

    /**
     * Resolves placeholders one at a time: each resolved one calls back here, until none remain
     * and the response is delivered.
     */
    private fun callClientMethod(response: StatementResponse) {
        val signature = extractSignature(response.text)
        signature?.let {
            handleResponseSignature(it, response)
        } ?: run {
            // The listener receives the response only when the request has no callback of its own.
            response.statementRequest?.callback?.let {
                it.onResponse(response)
                return
            }
            botChatListener()?.onResponse(response)
        }
    }


    /**
     * For text "Hi {{getName(first,last)}}", the signature is "getName(first,last)", the action is
     * "getName" and the arguments are ["first", "last"]; the whole {{...}} is replaced with the
     * provider's string, or removed if it is null.
     */
    private fun handleResponseSignature(signature: String, response: StatementResponse) {
        val action = extractMethod(signature)
        val personalInfo = PersonalInfoRequest(action, extractArguments(signature))
        action?.let { action ->
            entitiesProvider?.provide(personalInfo) { personalInfoString, nrAction ->
                val fullAction = nrAction ?: NRAction(action)
                fullAction.userInfo = personalInfo.userInfo
                personalInfo.userInfo?.let { userInfo ->
                    fullAction.text = if (userInfo.containsKey("ButtonText")) userInfo.get("ButtonText") as String else ""
                }
                response.text = response.text.replace("{{$signature}}", (personalInfoString ?: ""))
                response.addAction(fullAction)
                callClientMethod(response)
            }
        }

    }

    /**
     * Both searches start at index 0, so only the first occurrence of each marker counts: "a}}
     * {{b}}" yields null, since "}}" comes before "{{". The result includes the start marker but
     * not the end one.
     */
    private fun extractSubstring( str: String, from: String, to: String ): String? {

        str.indexOf(from, startIndex = 0).let { fromIndex ->
            if (fromIndex < 0) { return null }

            str.indexOf(to, startIndex = 0).let {
                if (it <= fromIndex) {return null}
            }

            return str.substring(str.indexOf(from), str.indexOf(to))
        }
    }

    private fun extractSignature ( str: String? ): String? {
        str?.let {
            return  extractSubstring(it, "{{", "}}")?.replace("{{", "")
        }
        return null
    }

    private fun extractArguments (str: String): Array<String>? {
        extractSubstring(str, "(", ")")?.let {

            if (it.isBlank()) {return null}

            // For "f()" the substring is "(", which gives one empty piece, and dropping trailing
            // empty pieces turns that into an empty array; "(a,b," gives ["a", "b"].
            return it.replace("(","").split(",").dropLastWhile(String::isEmpty).toTypedArray()
        }
        return null
    }

    private fun extractMethod (str: String): String? {
        if (str.isNotEmpty()) {
            str.indexOf("(").let {
                // A "(" at index 0 means there is no method name, so "(x)" gives null.
                if (it > 0) {
                    return str.substring(0, it)
                }
            }
        }
        return null
    }

    /**
     * Only the listener and the provider are released; account and the api keep their state.
     */
    fun destruct() {
        wBotChatListener?.clear()
        entitiesProvider = null
    }

}
