package com.daldario.cloud.ui.structure

import com.daldario.cloud.core.utils.Event
import com.daldario.cloud.ui.structure.handlers.AccountSessionListener

/**
 * Asks the host to tell its account listener of a change to the account: the SDK's entry runs the
 * action with the listener it was given.
 */
class AccountListenerEvent(val action: (AccountSessionListener?) -> Unit) : Event("accountListener", data = action)
