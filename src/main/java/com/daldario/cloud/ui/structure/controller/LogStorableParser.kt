/*
 * Formats stored chat elements as one log text placed between a settable prefix and postfix.
 */
package com.daldario.cloud.ui.structure.controller

import android.text.SpannableString
import android.text.Spanned
import com.daldario.cloud.ui.structure.elements.StorableChatElement

class LogStorableParser(
    @Suppress("MemberVisibilityCanBePrivate")
    var prefix: String = "",
    var postfix: String = "",
) : StorableElementParser<Spanned> {

    override fun parse(elements: List<StorableChatElement>): Spanned {
        // Each entry already ends in a newline and the entries are also joined by one, so a blank
        // line separates consecutive entries.
        val data = prefix + elements.map { SpannableString("$it : ${it.text}\n") }.joinToString("\n") + postfix
        return SpannableString(data)
    }
}
