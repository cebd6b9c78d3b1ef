/*
 * Shows a carousel element's items as a horizontal row of cards and carries their look and
 * listeners. CarouselItemsHolder passes an element's items to a CarouselItemsAdapter;
 * CarouselItemsView, a RecyclerView, hands them to CarouselItemsViewAdapter, whose single
 * ItemProperties object is shared by every card it creates and binds. The style setters of
 * CarouselItemsView only store values in that shared object. Image clicks go back through
 * ItemListener, and fetched images reach their card through ImageDataResponse.
 */
package com.daldario.cloud.ui.views.carousel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daldario.cloud.core.utils.ViewHolder
import com.daldario.cloud.core.utils.network.OnDataResponse
import com.daldario.cloud.core.utils.network.Response
import com.daldario.cloud.core.utils.runMain
import com.daldario.cloud.integration.bot.models.MultiAnswerItem
import com.daldario.cloud.ui.structure.configuration.StyleConfig
import com.daldario.cloud.ui.structure.elements.CarouselChatElement
import com.daldario.cloud.ui.views.OptionActionListener
import com.daldario.cloud.ui.views.OptionsProperties

/**
 * The look of a carousel's items, as the carousel provider sets it; sizes in pixels, text sizes in
 * sp, alignments as Gravity values (info alignment: [CarouselItemConfiguration.ItemInfoAlignment]).
 */
interface CarouselItemsUIAdapter {
    /**
     * Every other member has an empty default, so an implementor overrides only the looks it
     * supports; the context has no default and must be given.
     */
    fun getUiContext(): Context
    fun setInfoTitleTextStyle(styleConfig: StyleConfig) {}
    fun setInfoTextStyle(styleConfig: StyleConfig) {}
    fun setInfoTextAlignment(alignment: Int) {}
    fun setInfoTextBackground(background: Drawable?) {}
    fun setOptionsHorizontalAlignment(alignment: Int) {}
    fun setOptionsVerticalAlignment(alignment: Int) {}
    fun setOptionsPadding(left: Int, top: Int, right: Int, bottom: Int) {}
    fun setOptionsBackground(background: Drawable?) {}
    fun setOptionsTextStyle(styleConfig: StyleConfig) {}
    fun setItemBackground(background: Drawable?) {}
    fun setCardStyle(radius: Int, elevation: Int) {}
    fun setInfoTitleMinLines(lines: Int) {}
    fun setInfoSubTitleMinLines(lines: Int) {}
}

/** Hears a click on an item's image, with the link the image leads to. */
interface ItemListener {
    fun onImageClicked(link: String)
}

/** Opens an image's link through the item listener. */
class ImageClickHandler(private val listener: ItemListener, private val link: String) : () -> Unit {
    /**
     * Being a () -> Unit, an instance fits wherever a no-argument callback is expected, and each
     * one is bound to a single link.
     */
    override fun invoke() = listener.onImageClicked(link)
}

/** Puts a fetched image in its item, on the main thread. */
class ImageDataResponse(private val url: String, private val holder: CarouselItemHolder) : OnDataResponse<Bitmap> {
    override fun onResponse(response: Response<Bitmap>) {
        // The image is set only when the holder's item view is a CarouselItemViewContainer; the
        // response's data is passed as it is, null included.
        holder.runMain { (it.itemView as? CarouselItemViewContainer)?.setImage(response.data) }
    }
}

/** Shows a carousel element's items in the items view. */
class CarouselItemsHolder(private val adapter: CarouselItemsAdapter) : ViewHolder {
    /**
     * Null unless the adapter is itself a View, as CarouselItemsView is.
     */
    override fun getView() = adapter as? View

    override fun update(data: Any?) {
        (data as? CarouselChatElement)?.let { adapter.setData(it.items, it.articleId) }
    }
}

/**
 * The items of a carousel, side by side: each a card with its image, title, subtitle and options.
 */
class CarouselItemsView(context: Context) : RecyclerView(context), CarouselItemsAdapter {
    private val itemsAdapter = CarouselItemsViewAdapter()

    init {
        // Horizontal and not reversed, so the cards run from start to end side by side.
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        adapter = itemsAdapter
    }

    override fun setData(dataItems: List<MultiAnswerItem>?, articleId: String) {
        // A null list becomes an empty one, which clears the row.
        itemsAdapter.setItems(dataItems ?: emptyList())
    }

    override fun setItemActionListener(listener: ItemListener?) {
        // Stored on the shared properties, so every card sees the same listener.
        itemsAdapter.properties.itemListener = listener
    }

    /** Who hears the option picked in an item. */
    fun setOptionActionListener(listener: OptionActionListener?) {
        itemsAdapter.properties.optionActionListener = listener
    }

    /**
     * A shortcut to the adapter's shared properties, written by each style setter below.
     */
    private val properties get() = itemsAdapter.properties

    override fun setInfoTitleTextStyle(styleConfig: StyleConfig) {
        properties.infoTitleTextSize = styleConfig.size
        properties.infoTitleColor = styleConfig.color
        properties.infoTitleFont = styleConfig.font
    }

    override fun setInfoTextStyle(styleConfig: StyleConfig) {
        properties.infoTextSize = styleConfig.size
        properties.infoTextColor = styleConfig.color
        properties.infoFont = styleConfig.font
    }

    override fun setInfoTextAlignment(alignment: Int) {
        properties.infoTextAlignment = alignment
    }

    override fun setInfoTextBackground(background: Drawable?) {
        properties.infoTextBackground = background
    }

    override fun setOptionsBackground(background: Drawable?) {
        properties.optionsBackground = background
    }

    override fun setItemBackground(background: Drawable?) {
        properties.itemBackground = background
    }

    override fun setCardStyle(radius: Int, elevation: Int) {
        // Both values are stored as given, in pixels, for the cards to read.
        properties.itemRoundedCorners = radius
        properties.itemElevation = elevation
    }

    override fun setInfoTitleMinLines(lines: Int) {
        properties.infoTitleMinLines = lines
    }

    override fun setInfoSubTitleMinLines(lines: Int) {
        properties.infoSubTitleMinLines = lines
    }
}

/**
 * Builds a card ([CarouselItemView]) per item, all with the same properties.
 */
class CarouselItemsViewAdapter : RecyclerView.Adapter<CarouselItemHolder>() {
    private var items: List<MultiAnswerItem> = emptyList()
    val properties = ItemProperties()

    fun setItems(items: List<MultiAnswerItem>) {
        // The whole list is replaced, and notifyDataSetChanged then rebinds every card.
        this.items = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        CarouselItemHolder(CarouselItemView(parent.context, properties))

    override fun onBindViewHolder(holder: CarouselItemHolder, position: Int) {
        // The last argument is the largest count of persistent options among all items, an item
        // without options counting 0; e.g. items with 2, none and 3 options give 3 to each card.
        // The list is never empty here, as a position exists only when items has one.
        holder.bindData(items[position], properties, items.maxOf { it.persistentOptions?.size ?: 0 })
    }

    override fun onViewRecycled(holder: CarouselItemHolder) {
        // The recycled card is cleared through its holder before it can be bound to another item.
        holder.clear()
    }

    override fun getItemCount() = items.size

    /** How every item of a carousel looks. */
    class ItemProperties : OptionsProperties {
        /**
         * A null field here means the look was not set.
         */
        var infoTextAlignment: Int? = null
        var itemWidth: Int? = null
        var itemMargin: Int? = null
        var itemRoundedCorners: Int? = null
        var itemElevation: Int? = null
        var itemBackground: Drawable? = null
        var infoTextBackground: Drawable? = null
        override var optionsBackground: Drawable? = null
        override var optionActionListener: OptionActionListener? = null
        var infoTitleTextSize: Int? = null
        var infoTextSize: Int? = null
        var infoTitleColor: Int? = null
        var infoTextColor: Int? = null
        var infoTitleFont: Typeface? = null
        var infoFont: Typeface? = null
        /**
         * A title takes at least 1 line and a subtitle at least 2 until setInfoTitleMinLines or
         * setInfoSubTitleMinLines changes them.
         */
        var infoTitleMinLines: Int = 1
        var infoSubTitleMinLines: Int = 2
        var itemListener: ItemListener? = null
    }
}
