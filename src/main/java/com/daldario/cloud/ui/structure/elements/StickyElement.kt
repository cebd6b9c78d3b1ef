package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.RemovableSystemStatement
import com.daldario.cloud.core.model.StatementScope
import java.util.ArrayList

/**
 * An element that stays at the end of the list: later elements are put before it.
 */
interface StickyElement

/**
 * A system message that stays at the end of the list until one of the notices in its stop list is
 * posted, which removes it.
 */
internal class StickySystemElement : RemovableSystemElement, StickyElement {
    constructor(stopList: ArrayList<String>, text: String?, scope: StatementScope) : super(stopList, text ?: "", scope)

    constructor(stopList: ArrayList<String>, statement: ChatStatement) :
            super(RemovableSystemStatement(stopList, statement.text, statement.scope, statement.timestamp).apply {
                sId = statement.sId
            })
}
