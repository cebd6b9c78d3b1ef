package com.daldario.cloud.ui.structure.handlers

import android.content.Context
import com.daldario.cloud.integration.core.AccountInfo
import com.daldario.cloud.ui.structure.history.ChatElementListener

/**
 * What a chat handler with a screen adds: the delegate that shows it, and an optional listener of
 * its elements.
 */
interface ChatUIHandler {
    fun setChatDelegate(delegate: ChatDelegate)

    fun setChatElementListener(listener: ChatElementListener?)
}

/** Gives the handler of an account's chat kind, or null for an account it doesn't know. */
fun interface HandlerFactory {
    fun getHandler(context: Context, account: AccountInfo): ChatHandler?
}
