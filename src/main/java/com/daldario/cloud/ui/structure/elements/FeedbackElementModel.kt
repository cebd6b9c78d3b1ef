package com.daldario.cloud.ui.structure.elements

/**
 * Null by default means no feedback type has been selected.
 */
interface FeedbackElementModel : ElementModel {
    /**
     * Feedback type selected on this element, if any.
     */
    fun getElemSelectedType(): String? = null
}
