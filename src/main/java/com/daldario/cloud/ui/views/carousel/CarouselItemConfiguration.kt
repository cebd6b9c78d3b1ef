package com.daldario.cloud.ui.views.carousel

/**
 * Alignment values are plain Int constants from 1 to 5, and any other Int matches none of them.
 */
class CarouselItemConfiguration {

    /**
     * The position of the [CarouselInfoContainer] within the [CarouselItemViewContainer]
     */
    object ItemInfoAlignment {
        /**
         * Aligned with the top of the thumb
         */
        const val AlignThumbTop = 1
        /**
         * Aligned with the bottom of the thumb
         */
        const val AlignThumbBottom = 2
        /**
         * Below the thumb
         */
        const val AlignBelowThumb = 3
        /**
         * Above the thumb
         */
        const val AlignAboveThumb = 4
        /**
         * Below the options
         */
        const val AlignBelowOptions = 5
    }
}
