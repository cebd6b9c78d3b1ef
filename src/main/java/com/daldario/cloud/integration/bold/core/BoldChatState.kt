package com.daldario.cloud.integration.bold.core

/** The stages of a live-chat session. */
enum class BoldChatState {
    Idle,
    InitialLoading,
    Error,
    Created,
    ChatActive,
    Reconnecting,
    ChatEnding,
    ChatInactive,
    Finished
}
