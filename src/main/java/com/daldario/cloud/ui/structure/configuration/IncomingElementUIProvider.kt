/*
 * Builds the view holders for incoming chat bubbles and for carousels. For each view it takes a
 * fresh content adapter from overrideFactory and runs it through configure. The adapter is then
 * wrapped in a holder that calls customize with each incoming model before rendering, and a
 * ChatElementView or CarouselView is assembled from the builder's holders. The base config set in
 * init supplies timestamp defaults and SDK styling, while the sub-provider fields supply
 * persistent-option styling, readmore setup and the carousel items area.
 */
package com.daldario.cloud.ui.structure.configuration

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.Gravity

import com.daldario.cloud.ui.structure.elements.CarouselChatElement
import com.daldario.cloud.ui.structure.elements.ContentChatElement
import com.daldario.cloud.ui.structure.elements.IncomingElementModel
import com.daldario.cloud.ui.viewholder.ChatBubbleComponentViewHolder
import com.daldario.cloud.ui.viewholder.base.ChatElementViewHolder
import com.daldario.cloud.ui.viewholder.controllers.UIElementController
import com.daldario.cloud.ui.views.OptionActionListener
import com.daldario.cloud.ui.views.PersistentOptionsHolder
import com.daldario.cloud.ui.views.StatusIconConfig
import com.daldario.cloud.ui.views.adapters.BubbleContentUIAdapter
import com.daldario.cloud.ui.views.adapters.ExtendedBubbleContentUIAdapter
import com.daldario.cloud.ui.views.carousel.CarouselView
import com.daldario.cloud.ui.views.carousel.CarouselViewHolder
import com.daldario.cloud.ui.views.chatelement.BubbleContentAdapter
import com.daldario.cloud.ui.views.chatelement.BubbleFactory
import com.daldario.cloud.ui.views.chatelement.ChatElementComponentHolder
import com.daldario.cloud.ui.views.chatelement.ChatElementView
import com.daldario.cloud.ui.views.chatelement.ExtendedBubbleContentAdapter
import com.daldario.cloud.ui.views.chatelement.ExtendedBubbleContentHolder

/**
 * The timestampUIProvider defaults to one built from the same context, and it feeds the base
 * config's defaults.
 */
class IncomingElementUIProvider(
    context: Context,
    private val timestampUIProvider: TimestampUIProvider = TimestampUIProvider(context)
) :
    UIProvider<IncomingElementUIProvider.IncomingBubbleFactory, BubbleContentUIAdapter, IncomingElementModel>() {

    /**
     * Supplies the two adapter kinds: createExtendedIncoming is used for plain incoming bubbles
     * and createIncoming for the bubble above a carousel.
     */
    interface IncomingBubbleFactory {
        fun createIncoming(context: Context): BubbleContentAdapter
        fun createExtendedIncoming(context: Context): ExtendedBubbleContentAdapter
    }

    /**
     * This is read each time a view is built, so replacing it only affects view holders created
     * afterwards.
     */
    override var overrideFactory: IncomingBubbleFactory = BubbleFactory

    /**
     * The adapter is always returned unchanged. The only effect is invoking the persistent-options
     * style hook, and only when data is non-null and its persistent options are non-null and
     * non-empty; otherwise nothing happens.
     */
    override var customize: (BubbleContentUIAdapter, data: IncomingElementModel?) -> BubbleContentUIAdapter? =
        { adapter, data ->
            data?.let {
                // An empty options list is mapped to null so the next let is skipped, meaning zero
                // options gets no persistent-option styling.
                data.getElemPersistentOptions()?.let { options ->
                    if (options.isNotEmpty()) {
                        options
                    } else {
                        null
                    }
                }?.let {
                    // The as? cast hands the hook null whenever the adapter does not implement
                    // ExtendedBubbleContentUIAdapter.
                    persistentOptionsUIProvider.contentStyleConfig.invoke(
                        adapter as? ExtendedBubbleContentUIAdapter
                    )
                }
            }

            adapter
        }

    /**
     * Exposed so callers can configure them before views are built. customize reads this one,
     * injectCustomCarousel uses carouselUIProvider, and injectCustomIncomingElement uses
     * readmoreUIProvider.
     */
    val persistentOptionsUIProvider = PersistentOptionsUIProvider()
    val quickOptionsUIProvider = QuickOptionUIProvider()
    val feedbackUIProvider = FeedbackUIProvider()
    val carouselUIProvider = CarouselItemsUIProvider()
    val readmoreUIProvider = ReadmoreUIProvider(context)

    /**
     * The lambda takes the adapter config and returns it after applying the timestamp defaults
     * first and the SDK incoming customization second.
     */
    init {
        setBaseConfig { beforeUserConfig ->
            BubbleFactory.applySDKIncomingCustomization(beforeUserConfig.setDefaults(timestampUIProvider))
        }
    }

    /**
     * Keeps incoming-bubble settings in mutable fields, with each setter overwriting its field on
     * every call.
     */
    private class Config(
        override val uiContext: Context,
    ) : ExtendedBubbleContentUIAdapter {

        /**
         * The JvmName annotations rename the property accessors to avatar, so the generated setter
         * does not clash on the JVM with the setAvatar(Drawable?) function below.
         */
        @get:JvmName("avatar")
        @set:JvmName("avatar")
        var avatar: Drawable? = null
        override var uiBackground: Drawable? = null
        /**
         * Margin arrays hold four values in left, top, right, bottom order and stay all zero until
         * their setter runs.
         */
        private var avatarMargins: IntArray = IntArray(4)
        private var margins: IntArray = IntArray(4)
        private var textStyleConfig: StyleConfig = StyleConfig.empty()
        private var timestampStyleConfig: TimestampStyle = TimestampStyle.empty()
        private var statusTextStyle: StyleConfig = StyleConfig.empty()
        private var statusTextMargins: IntArray = IntArray(4)
        private var enableTimestamp: Boolean = true
        private var enableStatusDisplay: Boolean = true
        private var readmoreStyleConfig: StyleConfig = StyleConfig.empty()
        private var statusbarComponentsAlignment: Int = Gravity.START
        private var statusbarAlignment: Int = Gravity.START
        /**
         * Gravity flags are combined bitwise, so by default the content sits at the start edge and
         * the bottom.
         */
        private var contentAlignment: Int = Gravity.START or Gravity.BOTTOM
        private var enableStatusbarDisplay: Boolean = true
        /**
         * The value stays -1 until setStatusIconConfig(Int) stores a style resource.
         */
        private var statusStyleRes: Int = -1
        /**
         * The first value is the horizontal gravity and the second is the vertical gravity.
         */
        private var textAlignment: Pair<Int, Int> =
            Gravity.START to Gravity.TOP
        override var adaptSelectableText = true

        override fun setDefaultStyle(styleConfig: StyleConfig, timestampStyle: TimestampStyle) {
        }

        override fun setTextStyle(styleConfig: StyleConfig) {
            textStyleConfig = styleConfig
        }

        override fun setTimestampStyle(timestampStyle: TimestampStyle) {
            timestampStyleConfig = timestampStyle
        }

        override fun setStatusViewTextStyle(statusStyle: StyleConfig) {
            this.statusTextStyle = statusStyle
        }

        override fun setStatusMargins(
            left: Int,
            top: Int,
            right: Int,
            bottom: Int
        ) {
            // A new array replaces the old one on each call instead of the existing one being
            // updated.
            this.statusTextMargins = intArrayOf(left, top, right, bottom)
        }

        override fun enableStatusView(enable: Boolean) {
            this.enableStatusDisplay = enable
        }

        override fun enableTimestampView(enable: Boolean) {
            this.enableTimestamp = enable
        }

        override fun setMargins(left: Int, top: Int, right: Int, bottom: Int) {
            margins = intArrayOf(left, top, right, bottom)
        }

        override fun setAvatar(avatar: Drawable?) {
            this.avatar = avatar
        }

        override fun setAvatarMargins(left: Int, top: Int, right: Int, bottom: Int) {
            avatarMargins = intArrayOf(left, top, right, bottom)
        }

        override fun setComponentAlignment(alignment: Int) {
            contentAlignment = alignment
        }

        override fun setBubblePadding(left: Int, top: Int, right: Int, bottom: Int) {
        }

        override fun setTextPadding(left: Int, top: Int, right: Int, bottom: Int) {
        }

        override fun setTextMargins(left: Int, top: Int, right: Int, bottom: Int) {
        }

        override fun setTextAlignment(hAlignment: Int, vAlignment: Int) {
            textAlignment = hAlignment to vAlignment
        }

        override fun setStatusbarAlignment(alignment: Int) {
            this.statusbarAlignment = alignment
        }

        override fun setStatusbarComponentsAlignment(alignment: Int) {
            this.statusbarComponentsAlignment = alignment
        }

        override fun setStatusIconConfig(statusIcon: StatusIconConfig?) {
        }

        override fun setStatusIconConfig(styleIdRes: Int) {
            statusStyleRes = styleIdRes
        }

        override fun enableStatusbar(enable: Boolean) {
            enableStatusbarDisplay = enable
        }
    }

    /**
     * The carousel is built with no carousel data and no option listener, so both reach the items
     * area and the view as null.
     */
    @Suppress("FunctionName")
    fun internal_getIncomingCarouselViewHolder(
        context: Context,
        controller: UIElementController
    ): ChatElementViewHolder {
        return ChatBubbleComponentViewHolder(
            view = injectCustomCarousel(context),
            controller = controller
        )
    }

    /**
     * Each call builds a new bubble view and adapter, so holders do not share adapter state.
     */
    @Suppress("FunctionName")
    fun internal_getIncomingViewHolder(
        context: Context,
        controller: UIElementController
    ): ChatElementViewHolder {
        return ChatBubbleComponentViewHolder(
            view = injectCustomIncomingElement(context),
            controller = controller
        )
    }

    /**
     * Wraps the given adapter in a holder for the incoming bubble content. The model of each
     * element the holder shows goes, with the adapter, to [customize].
     *
     * @param bubbleContentAdapter The adapter for the incoming bubble content.
     *
     */
    @Suppress("FunctionName")
    fun internal_getIncomingBubbleHolder(
        bubbleContentAdapter: BubbleContentAdapter
    ): ExtendedBubbleContentHolder {
        // customize runs before super.update, so persistent-option styling is in place before the
        // base holder renders. Data that is not an IncomingElementModel skips customize but is
        // still passed on, and customize's return value is discarded.
        return object : ExtendedBubbleContentHolder(bubbleContentAdapter) {
            override fun update(data: Any?) {
                (data as? IncomingElementModel)?.let { customize(bubbleContentAdapter, it) }
                super.update(data)
            }
        }
    }

    /**
     * Injects custom content into the chat bubble view.
     *
     */
    private fun injectCustomIncomingElement(
        context: Context,
        dataElement: ContentChatElement? = null
    ): ChatElementComponentHolder {
        val chatElementViewBuilder = ChatElementView.IncomingBuilder()
        // A new extended adapter comes from overrideFactory for every view.
        val bubbleContentAdapter = overrideFactory.createExtendedIncoming(context)
        // The readmore configuration runs before the general configure step.
        readmoreUIProvider.configure.invoke(bubbleContentAdapter)
        // The configure result is cast with as, so a configure step that returns anything other
        // than an ExtendedBubbleContentAdapter throws ClassCastException here.
        chatElementViewBuilder.apply {
            bubbleView(
                internal_getIncomingBubbleHolder(
                    configure.invoke(
                        bubbleContentAdapter
                    ) as ExtendedBubbleContentAdapter
                )
            )
            // The options area uses PersistentOptionsHolder, which matches the persistent-option
            // styling that customize applies.
            optionsView(PersistentOptionsHolder(context))
        }
        // apply returns the builder itself, so chatBubbleComponentHolder is the same builder
        // object after prepareHolders has run.
        val chatBubbleComponentHolder = chatElementViewBuilder.apply { prepareHolders(context) }

        // If getChatElementView returns null or something that is not a ChatElementView, a new
        // ChatElementView is created reflectively through its Context constructor.
        val chatBubbleView = ((chatBubbleComponentHolder.getChatElementView()
            ?: ChatElementView::class.java.getConstructor(Context::class.java)
                .newInstance(context)) as? ChatElementView)
            ?: ChatElementView::class.java.getConstructor(Context::class.java)
                .newInstance(context)

        // Iterate through the list of BubbleView instances and apply each holder
        chatElementViewBuilder.holders.forEach {
            // Entries with no holder are skipped. dataElement is null on the call path from
            // internal_getIncomingViewHolder.
            if (it.holder != null) {
                chatElementViewBuilder.applyHolder(chatBubbleView, it.holder!!, it.id, dataElement)
            }
        }

        // The view is asked to re-measure after all holders have been applied.
        chatBubbleView.requestLayout()

        // Whatever customizeDisplay returns for the assembled view becomes the result.
        return chatBubbleComponentHolder.customizeDisplay(chatBubbleView)
    }

    /**
     * Injects custom content into the carousel bubble view.
     *
     */
    private fun injectCustomCarousel(
        context: Context,
        carouselChatData: CarouselChatElement? = null,
        optionListener: OptionActionListener? = null
    ): CarouselViewHolder {
        // Unlike the plain incoming path, the carousel bubble uses createIncoming and skips the
        // readmore configure step.
        val chatElementViewBuilder = ChatElementView.CarouselBuilder()
        chatElementViewBuilder.apply {
            // The configure result must be a BubbleContentAdapter, or the as cast throws.
            bubbleView(
                internal_getIncomingBubbleHolder(
                    configure.invoke(
                        overrideFactory.createIncoming(context)
                    ) as BubbleContentAdapter
                )
            )
            carouselItemsView(
                carouselUIProvider.internal_getCarouselItemsArea(
                    context,
                    carouselChatData
                )
            )
        }
        val chatBubbleComponentHolder = chatElementViewBuilder.apply { prepareHolders(context) }

        // This applies the same fallback as for the incoming view, creating a new CarouselView
        // when the builder provides none of that type.
        val carouselView = ((chatBubbleComponentHolder.getChatElementView()
            ?: CarouselView::class.java.getConstructor(Context::class.java)
                .newInstance(context)) as? CarouselView)
            ?: CarouselView::class.java.getConstructor(Context::class.java)
                .newInstance(context)

        // Iterate through the list of holders and apply each one
        chatElementViewBuilder.holders.forEach {
            if (it.holder != null) {
                chatElementViewBuilder.applyHolder(carouselView, it.holder!!, it.id, carouselChatData)
            }
        }

        carouselView.requestLayout()

        // customizeDisplay must return a CarouselView, otherwise the cast throws. The option
        // listener is then attached, and setCarouselItemOptionListener's return value becomes the
        // result.
        return (chatBubbleComponentHolder.customizeDisplay(carouselView) as CarouselView)
            .setCarouselItemOptionListener(carouselOptionsListener = optionListener)
    }
}
