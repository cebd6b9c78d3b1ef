/*
 * Builds the carousel items area. A factory creates the items adapter, the configure function from
 * getConfigure() styles it, and a holder wraps it and shows any carousel data. The default factory
 * gives a CarouselItemsView. Replacing overrideFactory swaps the adapter, but the configure
 * function is still applied to it. internal_getCarouselItemsArea runs these steps in that order.
 */
package com.daldario.cloud.ui.structure.configuration

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity

import androidx.core.content.ContextCompat

import com.daldario.cloud.core.utils.ViewHolder
import com.daldario.cloud.core.utils.toPx
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.structure.elements.CarouselChatElement
import com.daldario.cloud.ui.structure.elements.CarouselElementModel
import com.daldario.cloud.ui.views.carousel.CarouselItemConfiguration.ItemInfoAlignment
import com.daldario.cloud.ui.views.carousel.CarouselItemsAdapter
import com.daldario.cloud.ui.views.carousel.CarouselItemsHolder
import com.daldario.cloud.ui.views.carousel.CarouselItemsUIAdapter
import com.daldario.cloud.ui.views.carousel.CarouselItemsView

class CarouselItemsUIProvider :
    UIProvider<CarouselItemsUIProvider.CarouselFactory, CarouselItemsUIAdapter, CarouselElementModel>() {

    override var overrideFactory: CarouselFactory = object : CarouselFactory {
        override fun createItemsAdapter(context: Context): CarouselItemsAdapter {
            return CarouselItemsView(context)
        }
    }

    interface CarouselFactory {
        fun createItemsAdapter(context: Context): CarouselItemsAdapter
    }

    init {
        // The context comes from the adapter itself, so colours and drawables resolve against the
        // context the factory built it with. Both info texts use one foreground colour: the title
        // is size 16 bold and the body is size 14 regular.
        setBaseConfig { adapter ->
            adapter.apply {
                val context = adapter.getUiContext()
                setInfoTitleTextStyle(
                    StyleConfig(
                        16,
                        ContextCompat.getColor(context, R.color.carousel_items_info_foreground),
                        Typeface.DEFAULT_BOLD,
                    )
                )
                setInfoTextStyle(
                    StyleConfig(
                        14,
                        ContextCompat.getColor(context, R.color.carousel_items_info_foreground),
                        Typeface.DEFAULT
                    )
                )
                setInfoTextAlignment(ItemInfoAlignment.AlignBelowThumb)
                setInfoTextBackground(ColorDrawable(ContextCompat.getColor(context, R.color.carousel_items_back)))

                setOptionsHorizontalAlignment(Gravity.START)
                setOptionsVerticalAlignment(Gravity.TOP)
                setOptionsPadding(6, 6, 6, 6)
                // mutate() gives this background its own drawable state, so changes to it leave
                // other uses of the same resource alone. A missing drawable passes through as
                // null.
                setOptionsBackground(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.c_item_option_back
                    )?.mutate()
                )
                setOptionsTextStyle(
                    StyleConfig(
                        15,
                        ContextCompat.getColor(
                            context,
                            R.color.carousel_items_inner_options_foreground
                        )
                    )
                )

                setItemBackground(ColorDrawable(ContextCompat.getColor(context, R.color.carousel_items_back)))
                // The card values 10 and 5 go through toPx, while the padding and text sizes above
                // are passed unconverted.
                setCardStyle(10.toPx(), 5.toPx())
                setInfoTitleMinLines(1)
                setInfoSubTitleMinLines(2)
            }
        }
    }

    fun internal_getCarouselItemsArea(context: Context, carouselChatData: CarouselChatElement?): ViewHolder {
        // Each call builds a new adapter and applies the configure function to it, so every area
        // gets its own styled adapter.
        val adapterView = getConfigure()(overrideFactory.createItemsAdapter(context)) as CarouselItemsAdapter
        return getCarouselItemsHolder(carouselChatData, adapterView)
    }

    /**
     * With null carousel data, the holder is returned without calling update.
     */
    private fun getCarouselItemsHolder(
        carouselChatData: CarouselChatElement?,
        carouselItemsAdapter: CarouselItemsAdapter,
    ): ViewHolder = CarouselItemsHolder(carouselItemsAdapter).apply { carouselChatData?.let { update(it) } }
}
