/*
 * Runs the in-chat rating flow for a bot answer. It places a rating element under a statement and
 * posts the user's choice. For a negative rating it can chain up to three requests (type, reason
 * option, free text), each carrying the event id returned by the one before. Taps reach
 * handleFeedbackAction as FeedbackEvent values keyed by the Data constants, and later user text
 * reaches submit while isPending is true. Requests go through the assignable postRequest callback,
 * and every reply funnels into onFeedbackResponse, which runs the step's continuation or closes
 * the flow with wrapUpFeedback. feedbackElement, prevEventId and pendingUserFeedback hold the
 * shared flow state that clear resets.
 */
package com.daldario.cloud.ui.bot

import android.util.Log
import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.network.OnDataResponse
import com.daldario.cloud.core.utils.network.Response
import com.daldario.cloud.integration.bot.BotAccount
import com.daldario.cloud.integration.bot.FeedbackConfiguration
import com.daldario.cloud.integration.bot.models.ApprovalResponse
import com.daldario.cloud.integration.bot.models.ChannelingRequest
import com.daldario.cloud.integration.bot.models.Channels
import com.daldario.cloud.integration.bot.models.ChannelsList
import com.daldario.cloud.integration.bot.models.FeedbackRequest
import com.daldario.cloud.integration.bot.models.QuickOption
import com.daldario.cloud.integration.bot.models.StatementOption
import com.daldario.cloud.integration.bot.models.StatementRequest
import com.daldario.cloud.integration.bot.models.StatementResponse
import com.daldario.cloud.integration.core.IncomingStatement
import com.daldario.cloud.integration.core.OutgoingStatement
import com.daldario.cloud.ui.structure.elements.ChatElementFactory
import com.daldario.cloud.ui.structure.elements.FeedbackElement
import com.daldario.cloud.ui.structure.elements.IncomingChatElement
import com.daldario.cloud.ui.structure.elements.LocalChatElement
import com.daldario.cloud.ui.structure.elements.QuickOptionsElement
import com.daldario.cloud.ui.structure.feedback.FeedbackOption
import com.daldario.cloud.ui.structure.handlers.FeedbackElementHandler
import com.google.gson.JsonDeserializer
import java.lang.reflect.Type

/**
 * The flow state lives in single fields, so one instance follows at most one rating flow at a
 * time.
 */
class InstantFeedbackController(
    var feedbackConfiguration: FeedbackConfiguration,
    private val bot: BotAccount
) {

    /**
     * Rating element of the statement being rated. getFeedbackElement reuses it while the
     * statement timestamp matches, and clear nulls it.
     */
    private var feedbackElement: FeedbackElement? = null

    /**
     * Event id from the last successful feedback request. Later negative steps send it as
     * prevEventId, and while it is null the next response counts as the first of a flow.
     */
    private var prevEventId: String? = null
    /**
     * Set by alertPending to the rated statement and the reason. While it is non-null, the next
     * user text is sent as the free-text part of the negative feedback.
     */
    private var pendingUserFeedback: Map<String, Any?>? = null

    /**
     * Defaults to an anonymous object that relies on the interface's own member bodies.
     */
    var elementHandler: FeedbackElementHandler = object : FeedbackElementHandler {}

    /**
     * Does nothing until the host assigns it, so no request is sent and no response callback runs.
     */
    var postRequest: (StatementRequest, OnDataResponse<*>) -> Unit = { _, _ -> }

    /**
     * Records the rating type per articleId after a success. getRegisteredFeedback reads it back
     * when a new element is built, so a past choice shows again.
     */
    var registerFeedback: (String, String) -> Unit = { _, _ -> }

    var getRegisteredFeedback: (String) -> String? = { null }

    /**
     * Receives null on success or an error whose code is feedback_error, and is called only for
     * the first request of a flow.
     */
    var onFeedbackResult: (NRError?) -> Unit = { }

    /**
     * Timestamp of the quick options element injected most recently.
     */
    private var lastOptionsTimestamp: Long? = null

    /**
     * Action types carried by FeedbackEvent and routed by handleFeedbackAction.
     */
    object Data {
        const val Submit = "userFeedback"
        const val Type = "type"
        const val BadOption = "badOption"
        const val AlertPending = "alertPending"
    }

    /**
     * Called for each bot statement. The element is null when feedback is disabled for the
     * statement.
     */
    fun handleMessage(statement: StatementResponse) {
        feedbackElement = getFeedbackElement(statement)
        feedbackElement?.let { element ->
            Log.v("feedback", "feedback created for statement ${statement.articleId}, with timestamp: ${element.timestamp()}, text: ${statement.log()}")
            // Marks the statement as awaiting feedback and copies the element's current selection
            // onto it.
            statement.feedbackMeta?.let {
                it.feedbackType = element.selectedType
                it.pendingFeedback = true
            }
            // When the handler returns null for the element, the flow state is reset.
            elementHandler.injectElement(element) ?: clear()
            return
        }
        // With no element, the type stored on the statement is dropped.
        statement.feedbackMeta?.feedbackType = null
    }

    /**
     * A type matching no Data constant is ignored.
     */
    fun handleFeedbackAction(statement: StatementResponse, action: FeedbackEvent) {
        when (action.type) {
            Data.Submit -> {
                // Third negative step: the reason comes from the map alertPending stored, the text
                // from the event data, and both go out with the previous event id.
                val reason = pendingUserFeedback?.get("reason") as? String
                Log.d("feedback", "passing third negative feedback with reason $reason, prevEventId = $prevEventId")
                val feedbackRequest = createFeedbackRequest(statement, "negative", reason, action.data as? String)
                feedbackRequest.prevEventId = prevEventId
                postRequest(feedbackRequest, OnFeedbackResponse(feedbackRequest))
            }
            Data.Type -> onFeedbackTypeSelected(statement, action.data as String)
            Data.BadOption -> onBadOptionSelected(statement, action.data as? FeedbackConfiguration.NegativeOptionAction)
            Data.AlertPending -> alertPending(statement, action.data as FeedbackConfiguration.NegativeOptionAction)
        }
    }

    /**
     * First step of a flow. The choice shows on the element at once, and the continuation passed
     * below runs only after a successful response.
     */
    private fun onFeedbackTypeSelected(statement: StatementResponse, feedbackType: String) {
        feedbackElement?.let {
            it.selectedType = feedbackType
            Log.v(
                "feedback",
                "onFeedbackTypeSelected: feedback type selected update element with timestamp: ${it.timestamp()}"
            )
            // A mismatch is only logged; the request below still uses the passed statement.
            if (it.statementResponse.articleId != statement.articleId) {
                Log.e("feedback", "!!!!!!!! onFeedbackTypeSelected: feedbackElement holds different statement")
            }
            elementHandler.updateElement(it.id)
        } ?: Log.v("feedback", "onFeedbackTypeSelected: feedbackElement is null, can't update element")
        val feedbackRequest = createFeedbackRequest(statement, feedbackType)
        postRequest(feedbackRequest, OnFeedbackResponse(feedbackRequest) {
            // For a positive rating the flow closes before channels are fetched, so clear has
            // already run when the options arrive.
            if (feedbackRequest.type == "positive") {
                wrapUpFeedback()
                postChanneling(feedbackRequest, "positiveFeedback") { channels ->
                    lastOptionsTimestamp = injectOptions(channels, feedbackRequest.statementResponse)
                }
            } else {
                onBadFeedbackSelected(feedbackRequest)
            }
        })
    }

    private fun createFeedbackRequest(
        statement: StatementResponse,
        feedbackType: String,
        reason: String? = null,
        userText: String? = null
    ): FeedbackRequest {
        Log.i(
            "feedback",
            "createFeedbackRequest: for statement ${statement.articleId}: ${statement.log()}"
        )
        // kb falls back to the literal MISSING when the bot has no knowledge base.
        return FeedbackRequest(statement.articleId, feedbackType, statement).apply {
            this.kb = bot.knowledgeBase ?: "MISSING"
            this.requestText = statement.statementRequest?.text
            this.reason = reason
            this.userText = userText
        }
    }

    private fun onBadFeedbackSelected(feedbackRequest: FeedbackRequest) {
        postChanneling(feedbackRequest, "negativeFeedback") { formattedChannels ->
            prepareBadFeedbackOption(feedbackRequest, formattedChannels)
        }
    }

    /**
     * Asks the bot for follow-up channels for the article, tagged with clientState. handleChannels
     * gets one postback quick option per channel.
     */
    private fun postChanneling(
        feedbackRequest: FeedbackRequest,
        clientState: String,
        handleChannels: (ArrayList<QuickOption>) -> Unit
    ) {
        postRequest(
            ChannelingRequest(bot, feedbackRequest.articleId).apply {
                this.requestText = feedbackRequest.requestText
                this.clientState = clientState
            },
            object : OnDataResponse<ChannelsList?> {
                override val type: Type
                    get() = ChannelsList::class.java

                // Each channel into its class, as in answers.
                override val typeAdapter: Any
                    get() = JsonDeserializer { json, _, _ ->
                        ChannelsList().apply { channels = json.asJsonObject["channels"]?.asJsonArray?.map { Channels.deserialize(it.toString()) }.orEmpty() }
                    }

                override fun onResponse(response: Response<ChannelsList?>) {
                    // A body without a channels array parses to an empty list, which counts as a
                    // failure and reaches onError as Empty response.
                    if (response.error == null && response.data != null && response.data!!.channels.isNotEmpty()) {
                        handleChannels(
                            ArrayList(response.data!!.channels.map { channel ->
                                QuickOption(
                                    channel,
                                    "postback"
                                )
                            })
                        )
                    } else {
                        onError(response.error ?: NRError("Empty response"))
                    }
                }

                // For a positive request the failure ends with the log line alone.
                override fun onError(error: NRError) {
                    Log.e("feedback", "failed to request channels on bad feedback")
                    // Without channels, a negative feedback still offers the configured negative options
                    (if (feedbackRequest.type == "negative") this@InstantFeedbackController else null)
                        ?.prepareBadFeedbackOption(feedbackRequest, arrayListOf())
                }
            })
    }

    private fun prepareBadFeedbackOption(
        feedbackRequest: FeedbackRequest,
        options: ArrayList<QuickOption>
    ) {
        // Question message asking why the rating is negative, built from the configured text.
        val optionsMessage = StatementResponse(feedbackConfiguration.negativeFeedbackQuestion, feedbackRequest)
        val statementOptions = feedbackConfiguration.negativeOptions.map { option ->
            StatementOption(
                option.text,
                "feedback_state",
                "other",
                feedbackRequest.statementResponse,
                FeedbackEvent(Data.BadOption, option),
            )
        }

        // Configured negative options go first. With two configured options and three channels,
        // indexes 0 and 1 hold the configured ones and 2 to 4 the channels.
        options.addAll(0, statementOptions)
        optionsMessage.optionsHandler.withQuickOptions(options)
        // Options are injected only when the handler accepts the question message.
        elementHandler.injectElement(optionsMessage)?.let {
            lastOptionsTimestamp = injectOptions(options, feedbackRequest.statementResponse)
        }
    }

    /**
     * Second negative step, sent when the user taps one of the configured negative options.
     */
    private fun onBadOptionSelected(
        statement: StatementResponse,
        optionAction: FeedbackConfiguration.NegativeOptionAction?
    ) {
        // A data value that is not an option action is dropped without a request.
        optionAction ?: return
        Log.d("feedback", "passing second negative feedback with reason ${optionAction.reason}, prevEventId = $prevEventId")
        val feedbackRequest = createFeedbackRequest(statement, "negative", optionAction.reason)
        feedbackRequest.reason = optionAction.reason
        feedbackRequest.prevEventId = prevEventId
        // Echoes the chosen text as a local user message with status 99. If the handler returns
        // null for it, the flow is cleared and nothing is sent.
        elementHandler.injectElement(
            LocalChatElement(
                statement = OutgoingStatement(optionAction.text, StatementScope.NanoBotScope),
                status = 99
            )
        )?.let {
            // With an actionPrompt the continuation shows it. Without one the continuation is null
            // and onFeedbackResponse wraps up.
            postRequest(
                feedbackRequest,
                OnFeedbackResponse(
                    feedbackRequest,
                    optionAction.actionPrompt
                        ?.let {
                            {
                                onBadWithAction(optionAction, statement)
                            }
                        }
                )
            )
        } ?: clear()
    }

    /**
     * Reached only through the continuation built when actionPrompt is non-null, which the
     * non-null assertion below relies on.
     */
    private fun onBadWithAction(
        optionAction: FeedbackConfiguration.NegativeOptionAction,
        statement: StatementResponse
    ) {
        val promptElement = IncomingChatElement(
            statement = IncomingStatement(optionAction.actionPrompt!!, scope = StatementScope.NanoBotScope)
        )

        // A single option whose tap raises AlertPending; a missing actionOption shows as empty
        // text.
        val actionOptions = listOf(
            StatementOption(
                optionAction.actionOption ?: "",
                "feedback_state",
                "other",
                statement,
                FeedbackEvent(Data.AlertPending, optionAction)
            )
        )
        Log.v("feedback", "onBadWithAction: removing options, injecting incoming and injecting options")
        // The trailing block passed to the handler clears removable elements.
        elementHandler.injectElement(promptElement) {
            clearRemovables()
        }?.let {
            lastOptionsTimestamp = injectOptions(actionOptions, statement)
        }
    }

    /**
     * Echoes the action choice as a user message, arms pendingUserFeedback inside the handler
     * block, then shows the configured negative reply.
     */
    private fun alertPending(statement: StatementResponse, optionAction: FeedbackConfiguration.NegativeOptionAction) {
        elementHandler.injectElement(
            LocalChatElement(
                statement = OutgoingStatement(optionAction.actionOption ?: "", StatementScope.NanoBotScope),
                status = 99
            )
        ) {
            // From here isPending is true, so submit will send the third step.
            pendingUserFeedback = mapOf("statement" to statement, "reason" to optionAction.reason)
            clearRemovables()
        }?.let {
            elementHandler.injectElement(
                IncomingChatElement(
                    statement = IncomingStatement(
                        feedbackConfiguration.instantFeedbackNegativeFeedbackReplyText,
                        scope = StatementScope.NanoBotScope
                    )
                )
            )
        }
    }

    fun isPending(): Boolean {
        return pendingUserFeedback != null
    }

    /**
     * Marks the user's message with status 99. Only when feedback is pending is its text forwarded
     * as a Submit event; with no statement, userText is null.
     */
    fun submit(statement: ChatStatement? = null) {
        statement?.let { elementHandler.updateStatus(it, 99) }
        pendingUserFeedback?.let { userFeedback ->
            handleFeedbackAction(
                userFeedback["statement"] as StatementResponse,
                FeedbackEvent(
                    Data.Submit,
                    statement?.text
                )
            )
        }
    }

    private fun onFeedbackResponse(
        feedbackRequest: FeedbackRequest,
        continuationBlock: (() -> Unit)?,
        newEventId: String?,
        error: NRError? = null,
    ) {
        // Only the first feedback of a flow (no previous event yet) reports its result
        val showFeedbackResult = prevEventId == null
        // A missing new event id means failure, whether from an error or from a true result that
        // came with no id.
        if (newEventId == null) {
            Log.d("feedback", "feedback request failed")
            onFeedbackError(showFeedbackResult, error)
            return
        }
        // Success path: the type is registered, copied onto the statement and the statement's
        // element is rebuilt.
        registerFeedback(feedbackRequest.articleId, feedbackRequest.type)
        feedbackRequest.statementResponse.feedbackMeta?.let { it.feedbackType = feedbackRequest.type }
        elementHandler.updateElement(
            feedbackRequest.statementResponse.sId,
            ChatElementFactory.create(feedbackRequest.statementResponse)
        )
        // Stored after the element update so later steps chain onto this event.
        prevEventId = newEventId
        Log.d("feedback", "feedback response: feedback passed successfully prevEventId = $newEventId")
        if (showFeedbackResult) {
            feedbackElement?.let { elementHandler.storeElement(it) }
            onFeedbackResult(null)
        }
        // A step with a continuation hands off to it; any other step closes the flow.
        continuationBlock?.invoke() ?: wrapUpFeedback()
    }

    /**
     * On a first request the selection is undone and the error reported, but only while an element
     * exists. The error object itself is changed: its code moves into reason and its code becomes
     * feedback_error. A failure in a later step just closes the flow.
     */
    private fun onFeedbackError(showFeedbackResult: Boolean, error: NRError?) {
        if (showFeedbackResult) {
            feedbackElement?.let { oldFeedback ->
                oldFeedback.selectedType = null
                elementHandler.updateElement(oldFeedback.id)
                onFeedbackResult(error?.also { it.reason = it.errorCode; it.errorCode = "feedback_error" } ?: NRError("feedback_error"))
            }
        } else {
            wrapUpFeedback()
        }
    }

    /**
     * Returns the timestamp of the new options element so callers can record it.
     */
    private fun <Opt : QuickOption> injectOptions(options: List<Opt>, statement: StatementResponse): Long {
        val element = QuickOptionsElement(options, statement)
        elementHandler.injectElement(element)
        Log.v("feedback", "options injected with timestamp: ${element.timestamp()}")
        return element.timestamp()
    }

    /**
     * Posts the configured general reply, asks the handler to clear removables in its block, then
     * resets the flow state.
     */
    private fun wrapUpFeedback() {
        elementHandler.injectElement(
            IncomingStatement(feedbackConfiguration.instantFeedbackGeneralReplyText, scope = StatementScope.NanoBotScope)
        ) {
            clearRemovables()
        }
        clear()
    }

    /**
     * Resets the flow but keeps lastOptionsTimestamp and the registered types.
     */
    fun clear() {
        Log.d("feedback", "feedback data was cleared [feedback element was ${feedbackElement?.statementResponse?.articleId}]")
        pendingUserFeedback = null
        prevEventId = null
        feedbackElement = null
    }

    internal fun getFeedbackElement(statement: StatementResponse): FeedbackElement? {
        if (statement.feedbackEnabled.not()) return null

        // Reuse the current element when it belongs to the same statement
        feedbackElement
            ?.takeIf { it.statementResponse.timestamp == statement.timestamp }
            ?.let { return it }

        Log.i("feedback", "new feedback element was created for statement ${statement.articleId}")
        // A type stored on the statement wins over the registered one. If both are null, the
        // element starts with nothing selected.
        val feedbackType = statement.feedbackMeta?.feedbackType ?: getRegisteredFeedback(statement.articleId)
        statement.feedbackMeta?.let {
            it.feedbackType = feedbackType
        }
        return FeedbackElement(
            statement,
            "positive",
            "negative",
            feedbackType
        )
    }

    private fun clearRemovables() {
        elementHandler.removeElements { it.isRemovable() }
    }

    /**
     * Ends a flow only once a type has been chosen. Returns false when there is no element or no
     * selection.
     */
    fun stop(): Boolean {
        return feedbackElement?.selectedType?.let {
            clearRemovables()
            clear()
            true
        } ?: false
    }

    /**
     * Response adapter for feedback posts. It passes continuationBlock through to
     * onFeedbackResponse.
     */
    inner class OnFeedbackResponse(
        private val feedbackRequest: FeedbackRequest,
        private val continuationBlock: (() -> Unit)? = null
    ) : OnDataResponse<ApprovalResponse?> {
        override val type: Type
            get() = ApprovalResponse::class.java

        override fun onResponse(response: Response<ApprovalResponse?>) {
            // Success needs no error and a true result. Otherwise a missing body becomes Empty
            // response and a false result becomes client_error.
            if (response.error == null && response.data?.result == true) {
                onFeedbackResponse(feedbackRequest, continuationBlock, response.data?.newEventId, response.error)
            } else {
                onError(response.error ?: NRError(if (response.data == null) "Empty response" else "client_error"))
            }
        }

        override fun onError(error: NRError) {
            Log.e("feedback", "\n\n>>>>>>>>>>>>>>>>>>>>>>\n Failed to post feedback request!: [${error.errorCode}]:${error.reason ?: error.description}\n>>>>>>>>>>>>>>>>>>>>\n")
            // Failures also go through onFeedbackResponse, with a null id, so one path decides
            // what follows.
            onFeedbackResponse(feedbackRequest, continuationBlock, null, error)
        }
    }

    companion object {
        /**
         * Builds a rating choice whose tap sends a Type event carrying the option's value; a null
         * text shows as empty.
         */
        fun feedbackSelectionEventOption(feedback: FeedbackOption, statement: StatementResponse): StatementOption {
            return StatementOption(
                feedback.text ?: "",
                "feedback_state",
                "other",
                statement,
                FeedbackEvent(Data.Type, feedback.value)
            )
        }
    }
}
