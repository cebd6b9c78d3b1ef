/*
 * An Account whose info gets its provider config at construction. A null config is stored as an
 * empty string.
 */
package com.daldario.cloud.ui.structure.handlers

import com.daldario.cloud.integration.core.Account
import com.daldario.cloud.integration.core.setProviderConfig

open class HandoverAccount @JvmOverloads constructor(providerConfig: String? = "") : Account() {

    init {
        configureSession(providerConfig)
    }

    private fun configureSession(providerConfig: String?) {
        info.setProviderConfig(providerConfig ?: "")
    }

}
