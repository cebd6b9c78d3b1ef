/*
 * Models an article filled by Gson, exposing body and extraData parsed from the raw body or
 * summary content.
 */
package com.daldario.cloud.integration.bot.models

import com.google.gson.annotations.SerializedName

class ArticleResponse : ChannelsList() {

    /**
     * Null assignments are ignored, so an id that has been set keeps its value.
     */
    var id: String? = null
        set(value) {
            if (null != value) {
                field = value
            }
        }
    var title: String? = null
    var attachments: String? = null
        private set
    var text: String? = null
        private set
    var likesCount: Int = 0
        private set
    var titleAndBodyHash: Long = 0
        private set

    @SerializedName(value = "body", alternate = ["summary"])
    private var content: String? = null

    val body: String?
        get() = data?.body

    val extraData: String?
        get() = data?.extraData

    /**
     * Builds a new NRQueryResultBody on every read, and is null when no content was received.
     */
    private val data: NRQueryResultBody?
        get() {
            return content?.let { NRQueryResultBody(it) }
        }

}
