/*
 * Asks the bot server's autocomplete for a typed text and passes the callback a Response holding
 * spannable titles, each keeping its article id. On failure the callback gets a Response with no
 * data and the error instead.
 */
package com.daldario.cloud.ui.structure.providers

import android.text.Spannable
import android.text.SpannableString
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.network.OnDataResponse
import com.daldario.cloud.core.utils.network.Response
import com.daldario.cloud.integration.bot.BotAccount
import com.daldario.cloud.integration.bot.BotChatAPI
import com.daldario.cloud.integration.bot.models.AutocompleteAnswer

/** The bot server's article titles that complete a typed text, in the account's conversation. */
class AutocompleteBot(account: BotAccount) {
    private val api = BotChatAPI(account)

    fun complete(text: String, callback: (Response<List<Spannable>>) -> Unit) =
        api.autocomplete(text, MaxResults, object : OnDataResponse.Defaults<Array<AutocompleteAnswer>>() {
            // A missing answer array maps to an empty list, so a successful call always delivers a
            // list, possibly empty.
            override fun onResponse(response: Response<Array<AutocompleteAnswer>>) =
                callback(Response(response.data.orEmpty().map { SpannedArticle(it.words, it.articleId) }))

            override fun onError(error: NRError) = callback(Response(null, error))
        })

    companion object {
        // Passed as the result limit of every autocomplete request this class makes.
        const val MaxResults = 5
    }
}

/** A suggested article's title, with the article's id. */
class SpannedArticle(title: CharSequence, val articleId: String) : SpannableString(title)
