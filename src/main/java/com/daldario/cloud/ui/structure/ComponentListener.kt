package com.daldario.cloud.ui.structure

import com.daldario.cloud.core.utils.EventListener
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.integration.core.ErrorEvent

/**
 * Listener for component events and errors.
 */
internal interface ComponentListener : EventListener {

    /**
     * Called when a component reports an error.
     * @param error the reported error.
     */
    fun onError(error: NRError) {
        // Wraps the error in an ErrorEvent and passes it to handleEvent under the name "error".
        handleEvent("error", ErrorEvent(error))
    }
}
