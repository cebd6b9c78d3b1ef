package com.daldario.cloud.integration.bot.models

/** An article's content read as its body; the bot server sends no extra data beside it. */
class NRQueryResultBody(content: String) {
    val body: String = content
    val extraData: String? = null
}
