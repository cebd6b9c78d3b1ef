package com.daldario.cloud.ui.viewholder.controllers

import com.daldario.cloud.core.utils.EventListener
import com.daldario.cloud.integration.bot.FeedbackConfiguration
import com.daldario.cloud.ui.structure.configuration.ChatElementsUIProvider
import com.daldario.cloud.ui.structure.configuration.DatestampFormatFactory
import com.daldario.cloud.ui.structure.configuration.StyleConfig
import com.daldario.cloud.ui.structure.configuration.TimestampStyle
import com.daldario.cloud.ui.structure.providers.CustomStringProvider

/**
 * What the list's rows get from the chat of their elements: the providers and styles to show them
 * with, its features and texts, and where the events of the elements go.
 */
interface UIElementController : EventListener, CustomStringProvider {
    val elementUIProvider: ChatElementsUIProvider
    val datestampFormatFactory: DatestampFormatFactory
    val feedbackConfiguration: FeedbackConfiguration
    val textStyleConfig: StyleConfig
    val timestampStyle: TimestampStyle

    fun isEnabled(feature: String, defaultValue: Boolean): Boolean

    /** The length from which a text is shortened, or 0 when it is shown whole. */
    fun getReadmoreThreshold(sourceLength: Int): Int

    fun provide(input: String): String
}
