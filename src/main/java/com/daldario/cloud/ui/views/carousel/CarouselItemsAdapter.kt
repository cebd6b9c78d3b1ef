/*
 * Carousel adapter contract over MultiAnswerItem options; setData and setItemActionListener do
 * nothing unless overridden, articleId defaults to "0", and getUiContext returns viewContext.
 */
package com.daldario.cloud.ui.views.carousel

import android.content.Context

import com.daldario.cloud.integration.bot.models.MultiAnswerItem
import com.daldario.cloud.ui.views.OptionsContainer

interface CarouselItemsAdapter: OptionsContainer<MultiAnswerItem>, CarouselItemsUIAdapter {

    fun setData(dataItems: List<MultiAnswerItem>?, articleId: String = "0") {}

    override fun getUiContext(): Context = viewContext

    fun setItemActionListener(listener: ItemListener?) {}
}
