package com.daldario.cloud.integration.bot.models

/** A group of frequently asked questions, each leading to its article. */
class FaqDataResponse(val name: String? = null, val faqs: List<Faq>? = null) {
    class Faq(val articleId: String, val question: String)

    val isEmpty: Boolean
        get() = faqs.isNullOrEmpty()

    /** The group as an answer: its name, and one inline choice per question. */
    fun toStatementResponse(): StatementResponse = StatementResponse(name ?: "").apply {
        optionsHandler.withPersistentOptions(faqs?.map { QuickOption(it.question, "NEW_MESSAGE:${it.articleId}", "inlineChoice") })
            .optionsKind = "inlineChoice"
    }
}
