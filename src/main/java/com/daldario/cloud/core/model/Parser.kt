package com.daldario.cloud.core.model

/** Turns an input into an output, or null when it can't. */
interface Parser<I, O> {
    fun parse(input: I): O?
}
