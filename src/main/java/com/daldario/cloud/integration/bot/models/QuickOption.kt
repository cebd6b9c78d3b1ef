package com.daldario.cloud.integration.bot.models

/**
 * An option offered with an answer: its text, the postback sent when it is chosen, its kind
 * (inlineChoice, postback, channel, feedback, other) and, for a channel, the channel.
 */
open class QuickOption(var text: String, var postback: String?, var kind: String) {
    var nRchannel: NRChannel? = null

    constructor(channel: NRChannel, kind: String) : this(channel.getText(), null, kind) {
        nRchannel = channel
    }
}

/** An option that belongs to [statement] and carries [data] for whoever handles it. */
class StatementOption(
    text: String,
    postback: String?,
    kind: String,
    val statement: StatementResponse,
    val data: Any?
) : QuickOption(text, postback, kind)

/** The options of an answer; the server sends its fields at the top level of the answer. */
class ResponseOptionsHandler {
    var persistentOptions: List<QuickOption>? = null
    var quickOptions: List<QuickOption>? = null
    /** inlineChoice: the persistent options are choices among answers, shown in the message. */
    var optionsKind: String = "other"

    fun withQuickOptions(options: List<QuickOption>?) = apply { quickOptions = options }

    fun withPersistentOptions(options: List<QuickOption>?) = apply { persistentOptions = options }

    fun hasQuickOptions() = !quickOptions.isNullOrEmpty()

    fun hasPersistentOptions() = !persistentOptions.isNullOrEmpty()

    fun hasOptions() = hasQuickOptions() || hasPersistentOptions()

    fun hasInlineOptions() = hasPersistentOptions() && optionsKind == "inlineChoice"

    fun hasChannelOptions() = quickOptions?.any { it.nRchannel != null } == true

    /** Inline choices stay as plain persistent options. */
    fun persistInlineOptions() {
        if (hasInlineOptions()) optionsKind = "other"
    }
}

/** An item of a carousel answer. */
class MultiAnswerItem(
    val title: String? = null,
    val subtitle: String? = null,
    val imageUrl: String? = null,
    val imageTargetLink: String? = null,
    var persistentOptions: List<QuickOption>? = null
)
