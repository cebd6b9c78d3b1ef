package com.daldario.cloud.ui.components

import com.daldario.cloud.accessibility.voice.engines.textToSpeech.TTSConfigProvider
import java.util.Locale
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

public class TTSConfig : TTSConfigProvider {

    /**
     * holds lambda, which is called when any property changes
     */
    @get:JvmName("onPropChanged")
    @set:JvmName("onPropChanged")
    var onPropChanged: ((String, Any?) -> Unit)? = null

    /**
     * Inner, so afterChange reads this config's current onPropChanged at the moment of each
     * change.
     */
    inner class PropertyChangedObserver<T>(
        private val propKey: String,
        initialVal: T
    ) : ObservableProperty<T>(initialVal) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: T,
            newValue: T
        ) {
            // Reassigning an equal value, such as 1.0f twice, does not notify; the initial 1.0f
            // never notifies.
            if (oldValue != newValue) {
                // The listener gets the short key passed below, such as "Rate", not the Kotlin
                // property name.
                onPropChanged?.invoke(propKey, newValue)
            }
        }
    }

    /**
     * Override for setting Speech Rate.
     */
    override var speechRate by PropertyChangedObserver<Float?>("Rate", 1.0f)

    /**
     * Override for setting Pitch.
     */
    override var pitch by PropertyChangedObserver<Float?>("Pitch", 1.0f)

    /**
     * override to set Volume
     */
    override var volume by PropertyChangedObserver<Float?>("Volume", 1.0f)

    /**
     * override to set Language for speech engine
     */
    override var language: Locale? by PropertyChangedObserver<Locale?>("language", Locale.getDefault())

}
