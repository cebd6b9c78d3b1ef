/*
 * Builds readout messages for carousel chat elements. Each carousel item becomes an anonymous
 * ReadoutMessage whose body joins title and subtitle with a dash and whose persistent options are
 * parsed with the persistent item prefix. setPrefixToItemsOptions then pushes one prefix onto
 * every item.
 */
package com.daldario.cloud.ui.bot

import com.daldario.cloud.integration.bot.models.MultiAnswerItem
import com.daldario.cloud.ui.structure.elements.CarouselChatElement
import com.daldario.cloud.ui.structure.elements.ChatElement

class CarouselReadoutMessage(chatElement: ChatElement? = null):ReadoutMessage(chatElement){

    /**
     * Non-carousel elements, or carousels with null items, leave persistentOptions unchanged.
     */
    override fun parsePersistent(element: ChatElement) {
        (element as? CarouselChatElement)?.let { carouselElement ->
        carouselElement.items?.let {
                persistentOptions = createItems(it)
        }

        }
    }

    private fun createItems(carouselItems: List<MultiAnswerItem>): List<ReadoutMessage> {
        return carouselItems.map { carouselItem ->
            createItem(carouselItem)
        }.toList()
    }

    private fun createItem(item: MultiAnswerItem): ReadoutMessage {
        return object : ReadoutMessage() {
            /**
             * Title "Plans" and subtitle "Basic" give "Plans-Basic"; quick options are always
             * empty.
             */
            override var body: String? = item.title.plus("-").plus(item.subtitle)
            override var prefix: String? = carouselItemPrefix
            override var kind: String? = "other"

            override var persistentOptions: List<ReadoutOption>? = item.persistentOptions?.let { parseOptions(it, persistentItemPrefix) }
            override var quickOptions: List<ReadoutOption>? = listOf<ReadoutOption>()
        }
    }

    fun setPrefixToItemsOptions(prefix: String?) {
        persistentOptions?.let {
            // Only entries that are ReadoutMessage receive the prefix; others are skipped.
            for (item in it) {
                (item as? ReadoutMessage)?.persistentPrefix = prefix
            }
        }
    }
}
