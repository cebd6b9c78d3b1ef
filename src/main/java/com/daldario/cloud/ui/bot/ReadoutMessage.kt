package com.daldario.cloud.ui.bot

import com.daldario.cloud.core.utils.TextTagHandler
import com.daldario.cloud.integration.bot.models.QuickOption
import com.daldario.cloud.ui.structure.elements.ChatElement

/**
 * What the read-out says of a chat element: a prefix, when there is one, and the element's text
 * without its markup, each on a line of its own; then its persistent options (after
 * [persistentPrefix]) and its quick options, each as it reads out.
 */
open class ReadoutMessage(chatElement: ChatElement? = null) : ReadoutOption {
    override var body: String? = chatElement?.let { TextTagHandler.getSpannedHtml(it.content)?.toString()?.trim() }
    override var prefix: String? = null
    override var kind: String? = null
    var persistentPrefix: String? = null
    open var persistentOptions: List<ReadoutOption>? = null
    open var quickOptions: List<ReadoutOption>? = null

    /** Said before a carousel item, and before an item's options; none by default. */
    protected val carouselItemPrefix: String? = null
    protected val persistentItemPrefix: String? = null

    init {
        chatElement?.let { parsePersistent(it) }
    }

    /** Takes the persistent options of [element]; a plain element has none to read. */
    open fun parsePersistent(element: ChatElement) {}

    protected fun parseOptions(options: List<QuickOption>, prefix: String?): List<ReadoutOption> = options.map { option ->
        ReadoutMessage().also {
            it.body = option.text
            it.kind = option.kind
            it.prefix = prefix
        }
    }

    open fun isEmpty(): Boolean = body.isNullOrBlank() && persistentOptions.isNullOrEmpty()

    override fun toReadout(): String {
        val options = persistentOptions.orEmpty()
        return (listOfNotNull(prefix, body, persistentPrefix?.takeIf { options.isNotEmpty() }) +
            (options + quickOptions.orEmpty()).map { it.toReadout().trim() }).joinToString("\n")
    }
}
