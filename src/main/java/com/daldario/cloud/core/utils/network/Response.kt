package com.daldario.cloud.core.utils.network

import com.daldario.cloud.core.utils.DataStructure
import com.daldario.cloud.core.utils.NRError
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

open class Response<T>(data: T?, error: NRError? = null) : DataStructure<T>(data, error)

/**
 * The callback of a request: [type] is what the body is parsed into (Unit: the body is ignored),
 * with [typeAdapter] registered for it when given.
 */
interface OnDataResponse<T> {
    fun onResponse(response: Response<T>) {}
    fun onError(error: NRError) {}
    val type: Type
        get() = Unit::class.java
    val typeAdapter: Any?
        get() = null

    /** Parses into the type argument that a subclass gives, such as `object : Defaults<Settings>()`. */
    open class Defaults<T> : OnDataResponse<T> {
        override val type: Type
            get() = (javaClass.genericSuperclass as? ParameterizedType)?.actualTypeArguments?.first() ?: Unit::class.java
    }
}
