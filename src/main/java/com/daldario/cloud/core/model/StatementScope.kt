package com.daldario.cloud.core.model

/**
 * The chat kind a statement belongs to. The order is part of the stored history and of the list's
 * view types (ChatElement packs the ordinal): new scopes go at the end, at most ten.
 */
enum class StatementScope {
    UnknownScope,
    NanoBotScope,
    BoldScope,
    AsyncScope
}
