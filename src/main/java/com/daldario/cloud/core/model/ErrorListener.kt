/*
 * Receives failures as NRError; the default onError ignores them.
 */
package com.daldario.cloud.core.model

import com.daldario.cloud.core.utils.NRError

interface ErrorListener {
    fun onError(error: NRError) {}
}
