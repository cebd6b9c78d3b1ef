/*
 * Adds live-chat behaviour on top of BaseChatUIHandler. It records each incoming state under the
 * "StateEvent" key of stateStorage so that isPending can test it. It builds chatbar data from the
 * stored ChatbarData, operator details and an optional end-chat action, and pushes that data to
 * the chat delegate on the main thread. It turns end reasons and start failures into branded
 * messages. On resume it re-enables input and replays the stored chatbar data, and requestChatLog
 * asks for the recorded chat history through an action request event when the scope allows it.
 */
package com.daldario.cloud.ui.structure.handlers

import android.content.Context
import android.text.Spanned
import android.util.Log
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.runMain
import com.daldario.cloud.integration.bold.visitorapi.EndedReason
import com.daldario.cloud.integration.bold.visitorapi.PersonType
import com.daldario.cloud.integration.core.ActionRequestEvent
import com.daldario.cloud.integration.core.ErrorEvent
import com.daldario.cloud.integration.core.LiveChatListener
import com.daldario.cloud.integration.core.StateEvent
import com.daldario.cloud.integration.utils.Chatter
import com.daldario.cloud.integration.utils.Typer
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.bot.LiveStorableParser
import com.daldario.cloud.ui.components.ChatbarData
import com.daldario.cloud.ui.structure.configuration.UiConfigurations
import com.daldario.cloud.ui.structure.elements.StickySystemElement
import com.daldario.cloud.ui.views.autocomplete.ChatInputData

abstract class LiveChatUIHandler(
    context: Context
) : BaseChatUIHandler(context), LiveChatListener {

    override fun isLiveChat(): Boolean = true


    /**
     * Taken from the runtime subclass, so log lines carry the concrete handler's name; simpleName
     * is null for anonymous subclasses.
     */
    protected val TAG = this::class.simpleName

    // Updates the chatbar only when the chatbar feature is enabled
    protected val onChatbarDataChanged: ((ChatbarData?) -> Unit)? by lazy {
        // The lazy block runs once, on first access, so the "chatbar" feature is checked only
        // then. When it is disabled the value stays null, and every `?.invoke` on it does nothing.
        takeIf { isEnabled("chatbar") == true }?.let { it::updateChatbar }
    }

    /**
     * A getter, so stateStorage is queried again on each access; it asks whether the stored
     * "StateEvent" value matches "Pending_Acceptance" or "In_Queue".
     */
    protected val isPending: Boolean
        get() = stateStorage.matchesAny(
            "StateEvent",
            "Pending_Acceptance",
            "In_Queue"
        )

    /**
     * The fallback resource name comes from the key with '#' replaced by '_', e.g. "api#chat#end"
     * gives "R.string.api_chat_end".
     */
    protected fun getBranding(brandingKey: String) =
        getBranding(
            brandingKey,
            getString(
                "R.string.${brandingKey.replace("#", "_")}"
            )
        )

    override fun passStateEvent(state: String, data: Any?) {
        // The state is stored before the base class handles the event, so isPending already
        // reflects it during that handling.
        stateStorage.add("StateEvent", state)
        super.passStateEvent(state, data)
    }

    override fun passStateEvent(event: StateEvent) {
        stateStorage.add("StateEvent", event.state)
        super.passStateEvent(event)
    }

    protected fun updateChatbar(data: ChatbarData?) {
        // Nothing is sent when there is no delegate or when data is null.
        chatDelegate?.takeIf { data != null }?.runMain { it.updateChatbar(data) }
    }

    /**
     * The fallback is chat_start_error formatted with the reason, or with "" when it is null; the
     * lambda lets getUnavailableMessage resolve branding keys through getBranding.
     */
    protected fun getUnavailable(reason: String?) =
        getUnavailableMessage(
            reason,
            getString("R.string.chat_start_error", reason ?: "")
        ) { getBranding(it) }

    protected open fun produceChatbarData(
        chatter: Chatter = Typer(PersonType.Operator),
        chatbarData: ChatbarData? = ChatbarData()
    ): ChatbarData? =
        getStoredChatbarData(chatbarData).also { data ->
            data?.also {
                // Only operators change the agent fields; for other chatters the stored agent
                // values stay as they are, but end-chat data is still applied.
                if (chatter.role == PersonType.Operator.name) {
                    // A blank name falls back to the "api#chat#operator" branding, whose default
                    // is the enum name "Operator".
                    it.agentText = chatter.name.takeIf { it.isNotBlank() }
                        ?: getBranding("api#chat#operator", PersonType.Operator.name)
                    it.agentDrawable = null
                    it.agentImageUrl = chatter.getAvatar()
                }
                it.applyEndChatData()
            }
        }

    protected open fun getStoredChatbarData(defaultValue: ChatbarData? = ChatbarData()): ChatbarData? =
        stateStorage.get("ChatbarData", defaultValue)

    protected fun ChatbarData.applyEndChatData(): ChatbarData {
        // When "endLiveChatSupport" is disabled, endChatText and onEndChat keep whatever values
        // they already had.
        takeIf { isEnabled("endLiveChatSupport") == true }?.let {
            it.endChatText = getBranding("api#chat#end", getString("R.string.end_chat"))
            it.onEndChat = { endChat() }
        }
        return this
    }

    override fun operatorChanged(chatter: Chatter) {
        // Uses the default ChatbarData() as the fallback, so it only yields null if the storage
        // itself returns null.
        onChatbarDataChanged?.invoke(
            produceChatbarData(chatter)
        )
    }

    protected open fun clearChatUI() {
        chatDelegate?.runMain { it.clearChatUI() }
    }

    protected fun waitAcceptance() {
        // The sticky waiting notice lists "on_chat_accepted" and "on_chat_end" as its stop events.
        injectElement(
            StickySystemElement(
                stopList = arrayListOf("on_chat_accepted",
                    "on_chat_end"),
                text = getBranding("api#chat#waiting_for_operator", getString("R.string.live_chat_waiting")),
                scope = scope
            )
        )
    }

    /**
     * Switches the chat UI in or out of its waiting state.
     */
    protected fun waiting(isWaiting: Boolean) {
        chatDelegate?.runMain { it.waiting(isWaiting) }
    }


    /**
     * The Boolean is true for Unknown, Disconnected and null reasons, and false for Visitor, App
     * and Operator; e.g. Operator gives (operator_ended branding, false), and null gives (null,
     * true).
     */
    protected fun getEndedMessage(endedReason: EndedReason?): Pair<String?, Boolean?> =
        when (endedReason) {
            EndedReason.Unknown, EndedReason.Disconnected ->
                getBranding("api#chat#disconnected", getString("R.string.chat_disconnection_error")) to true

            EndedReason.Visitor, EndedReason.App ->
                getBranding("api#chat#ended", getString("R.string.chat_ended_by_user")) to false

            EndedReason.Operator ->
                getBranding("api#chat#operator_ended", getString("R.string.chat_ended_by_operator")) to false

            else -> null to true
        }

    override fun onResume() {
        super.onResume()

        enableChatInput(true, ChatInputData())
        // A null default means nothing is pushed when no chatbar data is stored, because
        // updateChatbar skips null.
        onChatbarDataChanged?.invoke(getStoredChatbarData(null))
    }

    override fun destruct() {
        Log.d("LiveChatUIHandler", ":destruct")
        super.destruct()
    }

    override fun onError(error: NRError) {
        passEvent(ErrorEvent(error))
    }

    /**
     * Requests the recorded chat log, when enabled for the current scope,
     * and passes it to [onReady] if it is not empty.
     */
    protected fun requestChatLog(onReady: (String) -> Unit) {
        // Proceeds only when the flag is exactly true; the default is false, and the check is made
        // for the current scope.
        if (
            configurationRepository.isEnabled(
                "FetchChatLogRequest",
                false,
                scope
            ) == true
        ) {
            // Taken from the readmore config, then the "ReadmoreThreshold" feature default, then
            // -1. It is passed to the parser as its maxLength.
            val threshold =
                configurationRepository
                    .uiConfiguration
                    .chatElementsUIProvider
                    .incomingUIProvider
                    .readmoreUIProvider
                    .readmoreConfig
                    .threshold ?: (UiConfigurations.FeaturesDefaults.getDefault("ReadmoreThreshold") as Int?)
                ?: -1


            this@LiveChatUIHandler.passEvent(
                ActionRequestEvent(
                    name = "fetchRecordingsRequest",
                    task = LiveStorableParser(
                        context?.getString(R.string.log_parser_prefix)
                            ?: "",
                        maxLength = threshold
                    )
                ) { records: Spanned ->
                    try {
                        Log.i(TAG, "ChatRecorder: last chat records:\n$records")
                    } catch (e: Exception) {
                        Log.e(TAG, "something went wrong")
                        e.printStackTrace()
                    }
                    // Empty results are dropped; non-empty ones reach onReady as plain text, so
                    // any span styling is lost.
                    if (records.isNotEmpty()) onReady.invoke(
                        records.toString()
                    )
                }
            )
        } else Log.i(TAG, "ChatRecorder: chat log requests are disabled for scope $scope")
    }

}
