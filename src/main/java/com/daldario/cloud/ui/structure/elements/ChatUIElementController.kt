/*
 * Supplies UI element views with settings taken from a configuration repository, and forwards
 * their events and string lookups to callbacks given at construction. The chat UI configuration is
 * read once, when the controller is built. The element provider is fetched on first use, and the
 * other settings are read again on each access.
 */
package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.core.utils.Event
import com.daldario.cloud.integration.bot.FeedbackConfiguration
import com.daldario.cloud.ui.structure.configuration.ChatElementsUIProvider
import com.daldario.cloud.ui.structure.configuration.ChatUIProvider
import com.daldario.cloud.ui.structure.configuration.ConfigurationRepository
import com.daldario.cloud.ui.structure.configuration.DatestampFormatFactory
import com.daldario.cloud.ui.structure.configuration.StyleConfig
import com.daldario.cloud.ui.structure.configuration.TimestampStyle
import com.daldario.cloud.ui.structure.configuration.feedback
import com.daldario.cloud.ui.viewholder.controllers.UIElementController

class ChatUIElementController(
    val configurationRepository: ConfigurationRepository<*>,
    val onHandleEvent: (Event) -> Unit,
    private val onProvide: (String, String?) -> String) : UIElementController {

        private val chatUIProvider: ChatUIProvider = configurationRepository.uiConfiguration

        override val elementUIProvider: ChatElementsUIProvider by lazy {
            chatUIProvider.chatElementsUIProvider
        }

        override val datestampFormatFactory: DatestampFormatFactory
            get() = chatUIProvider.datestampUIProvider.uiConfig.datestampFormatFactory

        override val feedbackConfiguration: FeedbackConfiguration
            get() = configurationRepository.chatSettings.feedback().feedbackConfig

        override val textStyleConfig: StyleConfig
            get() = chatUIProvider.textStyleConfig

        /**
         * Only an explicit true from the repository enables the feature; a null result counts as
         * disabled.
         */
        override fun isEnabled(feature: String, defaultValue: Boolean): Boolean =
            configurationRepository.isEnabled(feature, defaultValue, null) == true

        override val timestampStyle: TimestampStyle
            get() = chatUIProvider.timestampUIProvider.uiConfig.style

        /**
         * The event name is dropped, and only the event reaches the callback.
         */
        override fun handleEvent(name: String, event: Event) {
            onHandleEvent(event)
        }

        /**
         * Returns the configured threshold only when the text is at least that long, and 0
         * otherwise. With a threshold of 300, a length of 500 gives 300 and a length of 200 gives
         * 0. A missing threshold also gives 0.
         */
        override fun getReadmoreThreshold(sourceLength: Int): Int {
            return elementUIProvider.incomingUIProvider.readmoreUIProvider.readmoreConfig.threshold?.takeIf {
                sourceLength >= it
            } ?: 0
        }

        /**
         * Looks the input up with no fallback.
         */
        override fun provide(input: String): String = onProvide(input, null)

        override fun provide(id: String, fallback: String?): String = onProvide(id, fallback)
}
