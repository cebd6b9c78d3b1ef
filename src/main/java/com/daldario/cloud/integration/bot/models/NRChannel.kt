/*
 * Represents a contact channel read from JSON. It derives its numeric type from the string channel
 * field and its display text from buttonText or the type name. The getChannelType method feeds
 * getChannelTypeName, isEnabled and getText, and subclasses override the first two to fix their
 * type. The extraData map is set separately and rendered back as a JSON-style object string.
 */
package com.daldario.cloud.integration.bot.models

import android.text.TextUtils
import com.daldario.cloud.core.utils.getValueOrDefault

open class NRChannel : ChannelsBase() {
    open fun getChannelType(): Int = try {
        // A null channel becomes 0 and a non-numeric one throws NumberFormatException; both end as
        // None. Unlisted numbers such as "2" also give None.
        when (val channel = channel?.toInt() ?: 0) {
            Channels.Ticket, Channels.Chat, Channels.URL, Channels.PhoneNumber -> channel
            else -> Channels.None
        }
    } catch (e: NumberFormatException) {
        Channels.None
    }

    open fun getChannelTypeName(): String = try {
        // Only Ticket gets a name here; the Chat subclass supplies its own.
        when (getChannelType()) {
            Channels.Ticket -> "Ticket"
            else -> ""
        }
    } catch (e: NumberFormatException) {
        ""
    }

    var name: String? = null
        private set
    var linkUrl: String? = null
    var channel: String? = null
        private set
    var thankYouMessage: String? = null
        private set
    var showInArticle: String? = null
        private set
    var description: String? = null
        private set
    var scriptContent: String? = null
        private set
    var icon: String? = null
    var contactForms: String? = null
        private set
    var actionEsc: String? = null
        private set
    val buttonText: String = ""
    private var extraData: Map<String, String>? = null
    /**
     * Looks up the rule for this channel's type, passing true as the default.
     */
    override fun isEnabled(channelRules: MutableMap<Int, Boolean>): Boolean = channelRules.getValueOrDefault(getChannelType(), true)

    fun setExtraData(extraData: Map<String, String>) {
        this.extraData = extraData
    }

    fun getExtraData(): String {
        // A null map gives an empty string, while an empty map gives "{}". Entries a=1 and b=2
        // give {"a": "1","b": "2"}.
        val extraData = this.extraData ?: return ""
        val builder = StringBuilder("{")
        for ((key, value) in extraData) {
            builder.append(String.format("\"%s\": \"%s\",", key, value))
        }

        // drop the trailing comma of the last entry
        if (extraData.isNotEmpty()) {
            builder.deleteCharAt(builder.length - 1)
        }
        return builder.append("}")
                .toString()
    }

    /**
     * A Ticket channel with empty buttonText shows "Ticket", and an unnamed type shows an empty
     * string.
     */
    override fun getText(): String = if (TextUtils.isEmpty(buttonText)) getChannelTypeName() else buttonText
}
