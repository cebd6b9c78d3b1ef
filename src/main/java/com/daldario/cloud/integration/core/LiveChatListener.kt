package com.daldario.cloud.integration.core

import com.daldario.cloud.integration.utils.Chatter

/** A listener of chats with people on the other side. */
interface LiveChatListener : ChatListener {
    fun error(code: Int, message: String?, data: Any? = null) {}

    fun operatorChanged(chatter: Chatter) {}

    fun chatStarted(isNewSession: Boolean = true) {}
}
