/*
 * Incoming element model whose type defaults to IncomingElement and whose persistent options,
 * article id and feedback value default to null.
 */
package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.integration.bot.models.QuickOption

interface IncomingElementModel : ElementModel {
    override fun getElemType(): Int = ChatElement.IncomingElement
    fun getElemPersistentOptions(): List<QuickOption>? = null
    fun getElemArticleId(): String? = null
    fun getElemFeedbackValue(): String? = null
}
