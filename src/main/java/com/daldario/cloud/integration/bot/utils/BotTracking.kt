package com.daldario.cloud.integration.bot.utils

import com.daldario.cloud.core.model.BaseTrackParams
import com.daldario.cloud.core.model.EventParams
import com.daldario.cloud.core.model.EventTrackerHandler
import com.daldario.cloud.integration.bot.BotAccount

class BotEventTrackerHandler(baseTrackParams: BaseTrackParams) : EventTrackerHandler(baseTrackParams)

/** The parameters every tracked bot event carries: the account and knowledge base. */
fun BotAccount.getBaseTrackParams(): BaseTrackParams =
    BaseTrackParams(mapOf("account" to account, "kb" to knowledgeBase))

open class BotEventParams(trackKey: String) : EventParams(trackKey) {
    var kbLanguage: String? by getParamsDelegate()
    var contextsNumber: String? by getParamsDelegate()
    var from: String? by getParamsDelegate()
    var to: String? by getParamsDelegate()
}

/** A bot answer to a query: how it was asked and what it held. */
class BotQueryEventParams : BotEventParams("KEY - Bot Query Answered") {
    var answerReadUp: String? by getParamsDelegate()
    var questionLength: String? by getParamsDelegate()
    var answerLength: String? by getParamsDelegate()
    var answerCount: String? by getParamsDelegate()
    var answerType: String? by getParamsDelegate()
}
