package com.daldario.cloud.core.utils

import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A var delegate that initialises on first read and can be overwritten (null included). */
class MutableLazy<T>(private val init: () -> T) : ReadWriteProperty<Any?, T> {
    private var initialized = false
    private var value: T? = null

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        if (!initialized) setValue(thisRef, property, init())
        return value as T
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
        initialized = true
    }
}

fun <T> lazyM(init: () -> T): MutableLazy<T> = MutableLazy(init)

/** A val delegate that keeps trying [init] until it gives a non-null value, then keeps that. */
class NonnullLazy<T>(private val init: () -> T?) : ReadOnlyProperty<Any?, T?> {
    private var value: T? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): T? = value ?: init().also { value = it }
}
