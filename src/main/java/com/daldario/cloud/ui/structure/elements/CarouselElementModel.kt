package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.integration.bot.models.MultiAnswerItem

/**
 * Model for carousel elements.
 */
interface CarouselElementModel : IncomingElementModel {

    /**
     * Defaults to 3, and CarouselChatElement overrides it with the same value.
     */
    override fun getElemType(): Int = ChatElement.CarouselElement

    /**
     * Items to display in the carousel.
     *
     * @return A non null list of carousel items
     */
    val elemCarouselItems: List<MultiAnswerItem>
}
