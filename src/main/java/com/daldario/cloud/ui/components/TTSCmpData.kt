/*
 * Bundles an optional TTSEngine with a TTSConfig, or carries a single key/value update pair
 * instead.
 */
package com.daldario.cloud.ui.components

import com.daldario.cloud.accessibility.voice.engines.textToSpeech.TTSEngine
import com.daldario.cloud.core.utils.lazyM

class TTSCmpData(val engine: TTSEngine? = null, config: TTSConfig? = null) {
    var ttsConfig by lazyM { TTSConfig() }
    var updateData: Pair<String, Any>? = null

    init {
        // Only a non-null config replaces the ttsConfig default; null keeps it.
        config?.let { ttsConfig = it }
    }

    /**
     * This form leaves engine null and ttsConfig at its default.
     */
    constructor(updateData: Pair<String, Any>) : this() {
        this.updateData = updateData
    }
}
