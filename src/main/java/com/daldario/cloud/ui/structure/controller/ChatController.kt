package com.daldario.cloud.ui.structure.controller

import android.content.Context
import android.util.Log
import com.daldario.cloud.core.utils.Event
import com.daldario.cloud.core.utils.EventListener
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.integration.core.AccountInfo
import com.daldario.cloud.ui.fragments.ChatFragment
import com.daldario.cloud.ui.structure.AccountListenerEvent
import com.daldario.cloud.ui.structure.handlers.AccountSessionListener
import com.daldario.cloud.ui.structure.handlers.ChatUIHandler
import com.daldario.cloud.ui.structure.handlers.HandlerFactory

/**
 * The SDK's entry: turns an account into a chat on screen. [ChatAvailability] tells beforehand
 * whether the chat is available.
 */
object ChatController {

    /**
     * Where the chats' handlers come from: the SDK's SDKHandlerFactory, or a host's own factory.
     */
    @JvmStatic
    var handlerFactory: HandlerFactory? = null

    /**
     * Gets the handler of the account's chat kind, sets the chat going, and gives back the chat's
     * screen to put in the host's layout. The chat's events go to [listener]; the changes of the
     * account to [accountListener]. When the chat can't start, the response carries the error
     * (and an empty screen).
     */
    @JvmStatic
    @JvmOverloads
    fun load(
        context: Context,
        account: AccountInfo,
        listener: EventListener? = null,
        accountListener: AccountSessionListener? = null
    ): ChatLoadResponse {
        account.validate()?.let { return ChatLoadResponse(ChatFragment(), it) }
        val factory = handlerFactory
            ?: return ChatLoadResponse(ChatFragment(), NRError("configuration_error", "NoHandlerFactory", "No handler factory is set"))
        val handler = try {
            factory.getHandler(context, account)
        } catch (e: Exception) {
            Log.e("ChatController", "load: no chat engine for ${account.javaClass.simpleName}", e)
            return ChatLoadResponse(ChatFragment(), NRError("engine_error", e.javaClass.simpleName, e.message))
        }
        if (handler !is ChatUIHandler) {
            return ChatLoadResponse(
                ChatFragment(),
                NRError("unsupported_account", "UnsupportedAccount", "No chat for ${account.javaClass.simpleName}")
            )
        }
        val fragment = ChatFragment.newInstance(handler)
        fragment.hostListener = object : EventListener {
            override fun handleEvent(name: String, event: Event) {
                if (event is AccountListenerEvent) event.action(accountListener)
                else listener?.handleEvent(name, event)
            }
        }.also { handler.setListener(it) }
        handler.startChat(account)
        return ChatLoadResponse(fragment)
    }
}
