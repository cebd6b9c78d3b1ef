/*
 * Models an incoming carousel chat element whose items live in the wrapped statement response.
 * Every constructor funnels into the statement-based one, and the detailed overload first builds a
 * StatementResponse with an article id and quick options.
 */
package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.integration.bot.models.MultiAnswerItem
import com.daldario.cloud.integration.bot.models.QuickOption
import com.daldario.cloud.integration.bot.models.ResponseOptionsHandler
import com.daldario.cloud.integration.bot.models.StatementResponse

open class CarouselChatElement : OptionsChatElement, CarouselElementModel {
    constructor() : super(CarouselElement)
    constructor(statement: ChatStatement) : super(CarouselElement, statement)
    constructor(element: ContentChatElement) : this(element.chatStatement)
    @JvmOverloads
    constructor(
        timeStamp: Long,
        content: String,
        scope: StatementScope = StatementScope.NanoBotScope,
        articleId: String = "0",
        options: List<QuickOption>? = null,
        items: ArrayList<MultiAnswerItem> = arrayListOf(),
    ) : this(
        StatementResponse(
            content,
            timeStamp,
            scope,
        ).apply {
            this.articleId = articleId
            optionsHandler = ResponseOptionsHandler().withQuickOptions(options)
        }
    ) {
        // This runs after the delegated constructor. The setter writes into statementResponse, so
        // the items are dropped when that is null.
        this.items = items
    }

    override fun getElemType(): Int = CarouselElement

    override val elemCarouselItems: List<MultiAnswerItem>
        get() = items

    var items: ArrayList<MultiAnswerItem>
        get() = statementResponse?.multiAnswers ?: arrayListOf()
        set(value) {
            statementResponse?.multiAnswers = value
        }
}
