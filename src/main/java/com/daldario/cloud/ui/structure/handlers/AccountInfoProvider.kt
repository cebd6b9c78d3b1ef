package com.daldario.cloud.ui.structure.handlers

/**
 * Implemented by the host: the side that owns the accounts the SDK's chats run with.
 */
interface AccountInfoProvider
