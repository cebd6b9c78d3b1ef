package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.integration.bot.models.QuickOption
import com.daldario.cloud.integration.bot.models.StatementResponse

/**
 * The quick options of an answer, as an element of their own (type 6) shown below it; removable,
 * so it stands beside its answer's element (same id) and goes once the options are done with.
 */
class QuickOptionsElement(options: List<QuickOption>, statement: StatementResponse) :
    OptionsChatElement(ChatElement.QuickOptionsElement, statement) {
    init {
        statementResponse?.optionsHandler?.withQuickOptions(options)
    }

    override fun isRemovable() = true
}
