package com.daldario.cloud.ui.structure.providers

import android.text.Spannable
import com.daldario.cloud.core.utils.network.Response
import java.util.concurrent.CompletableFuture

/**
 * The suggestions for a typed text, from [source]. [suggest] waits for the source's answer, so it
 * runs off the main thread (as a list filter does).
 */
class AutocompleteProvider(private val source: AutocompleteBot) {
    fun suggest(text: String): Response<List<Spannable>> =
        CompletableFuture<Response<List<Spannable>>>().also { answer -> source.complete(text) { answer.complete(it) } }.get()
}
