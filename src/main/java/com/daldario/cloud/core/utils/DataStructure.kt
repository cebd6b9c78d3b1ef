package com.daldario.cloud.core.utils

/** A result: data, or the error that kept it from being had. */
open class DataStructure<T>(open val data: T?, open val error: NRError?)

interface Completion<T> {
    fun onComplete(data: T)
    fun onError(error: NRError) {}
}
