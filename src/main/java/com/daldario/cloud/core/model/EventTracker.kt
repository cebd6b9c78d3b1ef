package com.daldario.cloud.core.model

import android.util.Log
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

interface EventTracker {
    fun trackEvent(eventParams: EventParams)
}

/** The parameters that every tracked event of an account carries. */
open class BaseTrackParams(val params: Map<String, String?> = emptyMap())

/** A tracked event: its key and its parameters, kept in [params]. */
open class EventParams(val trackKey: String) {
    val params = LinkedHashMap<String, String?>()

    var chatProvider: String? by getParamsDelegate()

    /** A property stored in [params] under its own name. */
    protected fun getParamsDelegate(): ReadWriteProperty<Any?, String?> = object : ReadWriteProperty<Any?, String?> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): String? = params[property.name]
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
            params[property.name] = value
        }
    }
}

/**
 * Logs each event with the account's base parameters. A sampling level below 1 keeps only that
 * share of events; once released, nothing is tracked.
 */
open class EventTrackerHandler(private val baseTrackParams: BaseTrackParams) : EventTracker {
    private var samplingLevel = 1f
    private var released = false

    fun onSamplingLevelChanged(level: Float) {
        samplingLevel = level
    }

    override fun trackEvent(eventParams: EventParams) {
        if (released || Math.random() >= samplingLevel) return
        Log.i("EventTracker", "${eventParams.trackKey}: ${baseTrackParams.params + eventParams.params}")
    }

    fun release() {
        released = true
    }
}

object TrackParamsConstants {
    @Retention(AnnotationRetention.SOURCE)
    annotation class TrackQueryParameters
}
