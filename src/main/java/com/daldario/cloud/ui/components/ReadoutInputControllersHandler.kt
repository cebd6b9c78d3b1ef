/*
 * Adds a settable end-of-speech silence timeout to the input handler contract.
 */
package com.daldario.cloud.ui.components

interface ReadoutInputControllersHandler : InputControllersHandler {
    var endSpeechSilenceTimeout: Int
}
