/*
 * Receives bot chat events: the session id after creation, and each statement response (no-op by
 * default).
 */
package com.daldario.cloud.integration.bot

import com.daldario.cloud.integration.bot.models.StatementResponse
import com.daldario.cloud.integration.core.ChatListener

interface BotChatListener : ChatListener {
    fun onSessionCreated(sessionId: String?)
    fun onResponse(response: StatementResponse) {}
}
