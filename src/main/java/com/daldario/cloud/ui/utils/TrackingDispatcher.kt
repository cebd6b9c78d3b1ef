package com.daldario.cloud.ui.utils

import android.util.Log
import com.daldario.cloud.core.model.EventParams
import com.daldario.cloud.integration.bot.models.InputMethod
import com.daldario.cloud.integration.bot.models.StatementResponse

/**
 * Tracks a chat's events: the generic ones, and those of a bot conversation.
 */
interface TrackingDispatcher {
    fun trackEvent(eventParams: EventParams)

    fun trackFirstQuery(from: String) {}

    fun trackResponse(statement: StatementResponse, inputSource: InputMethod) {}

    fun trackChannel(to: String, chatProvider: String?) {}

    /** For a chat whose engine tracks nothing: the events are only logged. */
    class Default : TrackingDispatcher {
        override fun trackEvent(eventParams: EventParams) {
            Log.v("TrackingDispatcher", "${eventParams.trackKey}: ${eventParams.params}")
        }
    }
}
