package com.daldario.cloud.integration.messenger

import com.daldario.cloud.integration.core.ChatEngine
import com.daldario.cloud.integration.core.LiveChatListener

/**
 * Chat engine for messenger deployments, bound to MessengerAccount and LiveChatListener.
 * ChatEngineFactory.Default creates MessengerChat for it.
 */
interface MessengerEngine : ChatEngine<MessengerAccount, LiveChatListener>
