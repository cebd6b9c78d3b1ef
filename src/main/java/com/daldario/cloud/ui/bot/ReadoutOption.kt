package com.daldario.cloud.ui.bot

interface ReadoutOption {
    var body: String?
    var kind: String?
    var prefix: String?
    /**
     * Each part is followed by a newline, so the prefix and the body read out as separate lines.
     */
    fun toReadout(): String = "${prefix.orEmptyTrim()}\n${body.orEmptyTrim()}\n"
}

/** The text without its outer blanks; empty for none. */
fun String?.orEmptyTrim(): String = orEmpty().trim()
