/*
 * Contract for a form part that yields data, takes errors and validates.
 */
package com.daldario.cloud.ui.bold.ui

interface FormComponent {
    fun getData(): String?
    fun onError(errorType: String)
    fun validate(): Boolean
}
