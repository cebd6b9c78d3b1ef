package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.core.model.StatementScope

/**
 * The header over the elements of one day; its content is the formatted date. It is never stored.
 */
class DatestampHeader(timestamp: Long, content: String, scope: StatementScope) :
    ChatElement(DatestampElement, content, scope, timestamp) {

    override fun isRemovable() = true
}
