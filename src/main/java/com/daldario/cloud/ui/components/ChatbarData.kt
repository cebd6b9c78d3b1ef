package com.daldario.cloud.ui.components

import android.graphics.drawable.Drawable

/**
 * What the chat bar shows: the agent, and the end-chat and transcript actions when there are any.
 */
class ChatbarData {
    var agentText: String? = null
    var agentDrawable: Drawable? = null
    var agentImageUrl: String? = null
    var endChatText: String? = null
    var onEndChat: (() -> Unit)? = null
    var onUserTranscript: (() -> Unit)? = null
}
