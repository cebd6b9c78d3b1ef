/*
 * Picks the chat UI handler that matches the concrete type of an account and builds it around an
 * engine created by engineFactory. Bot, Bold, Async and Messenger accounts are supported, and any
 * other account yields null. Each handler created also gets an uploader from uploaderFactory,
 * built for that handler's own scope. Both factories are mutable, so replacements take effect only
 * for getHandler calls made after they are set.
 */
package com.daldario.cloud.ui.structure.handlers

import android.content.Context
import com.daldario.cloud.integration.async.AsyncAccount
import com.daldario.cloud.integration.async.AsyncEngine
import com.daldario.cloud.integration.bold.BoldAccount
import com.daldario.cloud.integration.bold.BoldEngine
import com.daldario.cloud.integration.bot.BotAccount
import com.daldario.cloud.integration.bot.BotEngine
import com.daldario.cloud.integration.core.AccountInfo
import com.daldario.cloud.integration.core.history.ChatDataProducer
import com.daldario.cloud.integration.messenger.MessengerAccount
import com.daldario.cloud.integration.messenger.MessengerEngine
import com.daldario.cloud.integration.utils.ChatEngineFactory
import com.daldario.cloud.integration.utils.UploaderFactory
import com.daldario.cloud.ui.async.AsyncChatUIHandler
import com.daldario.cloud.ui.bold.BoldChatUIHandler
import com.daldario.cloud.ui.bot.BotChatUIHandler
import com.daldario.cloud.ui.messenger.MessengerChatUIHandler

class SDKHandlerFactory : HandlerFactory {

    var engineFactory: ChatEngineFactory = ChatEngineFactory.Default()
    /**
     * An anonymous implementation that adds no members of its own, so create comes from the
     * interface's own implementation.
     */
    var uploaderFactory: UploaderFactory = object : UploaderFactory {}

    override fun getHandler(
        context: Context,
        account: AccountInfo
    ): ChatHandler? {

        return when (account) {
            is BotAccount -> BotChatUIHandler(
                context,
                engineFactory.create(context, BotEngine::class.java)
            )
            is BoldAccount -> BoldChatUIHandler(
                context,
                engineFactory.create(context, BoldEngine::class.java)
            )
            is AsyncAccount -> AsyncChatUIHandler(
                context,
                engineFactory.create(context, AsyncEngine::class.java)
            )
            is MessengerAccount -> {
                // One engine instance serves as the Messenger engine and, if it also implements
                // ChatDataProducer, as the data producer; otherwise ChatDataProducer.Default() is
                // used.
                engineFactory.create(context, MessengerEngine::class.java).let {
                    MessengerChatUIHandler(
                        context,
                        messengerEngine = it,
                        chatDataProducer = it as? ChatDataProducer ?: ChatDataProducer.Default()
                    )
                }

            }
            else -> null
        }?.also {
            // Runs after construction because it needs the handler's scope; a null result from an
            // unsupported account skips it.
            it.uploader = uploaderFactory.create(it.scope)
        }
    }
}
