package com.daldario.cloud.ui.components

import android.graphics.drawable.Drawable

/**
 * What the chat bar shows: the agent, and the end-chat action when there is one.
 */
class ChatbarData {
    var agentText: String? = null
    var agentDrawable: Drawable? = null
    var agentImageUrl: String? = null
    var endChatText: String? = null
    var onEndChat: (() -> Unit)? = null
}
