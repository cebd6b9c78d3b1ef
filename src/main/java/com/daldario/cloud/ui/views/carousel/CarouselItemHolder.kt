/*
 * RecyclerView holder that fills one carousel item from a MultiAnswerItem: title, subtitle, a row
 * of options built by its own CarouselItemOptionsAdapter, an optional image click link and a
 * fetched image. bindData stores maxOptions in the options container's tag and may change the item
 * by adding a placeholder option. The image response is given this holder, and clear and margin
 * calls reach the item view only when it is a CarouselItemViewContainer.
 */
package com.daldario.cloud.ui.views.carousel

import android.view.View
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.daldario.cloud.core.utils.data.DataManager
import com.daldario.cloud.core.utils.network.HttpRequest
import com.daldario.cloud.core.utils.notNull
import com.daldario.cloud.integration.bot.models.MultiAnswerItem
import com.daldario.cloud.integration.bot.models.QuickOption
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.databinding.CarouselItemViewBinding

class CarouselItemHolder(view: View) : RecyclerView.ViewHolder(view), CarouselItemsAdapter {

    @LayoutRes
    var optionLayoutRes = R.layout.c_item_inner_option_view
    private val optionsAdapter = CarouselItemOptionsAdapter()

    internal fun bindData(carouselDataItem: MultiAnswerItem, itemProperties: CarouselItemsViewAdapter.ItemProperties, maxOptions: Int) {
        with(CarouselItemViewBinding.bind(itemView)) {
            cItemTitle.text = carouselDataItem.title
            cItemDescription.text = carouselDataItem.subtitle
            cItemOptionsContainer.tag = maxOptions
            // The dummy is stored on the item itself, so for example with maxOptions 2 and null
            // options the list becomes size 1, and later binds of the same item see one option and
            // add no second one.
            if (maxOptions > 0 && (carouselDataItem.persistentOptions?.size ?: 0) == 0) {
                // Add a single placeholder option, hidden later by the options adapter
                carouselDataItem.persistentOptions = arrayListOf(QuickOption(CarouselItemOptionsAdapter.Dummy, CarouselItemOptionsAdapter.Dummy, CarouselItemOptionsAdapter.Dummy))
            }
            optionsAdapter.setOptions(cItemOptionsContainer, carouselDataItem.persistentOptions, optionLayoutRes, itemProperties)
            // The image link is wired only when a listener exists; an empty link string counts as
            // no link.
            itemProperties.itemListener?.let {
                setImageLink(carouselDataItem.imageTargetLink, it)
            }
            loadImage(carouselDataItem.imageUrl)
        }
    }

    private fun setImageLink(link: String?, itemListener: ItemListener) {
        val finalLink = link?.takeIf { it.isNotEmpty() }
        if (finalLink != null) {
            (itemView as? CarouselItemViewContainer)?.enableImageClick(ImageClickHandler(itemListener, finalLink))
        }
    }

    private fun loadImage(imageUrl: String?) {
        // A null URL skips the fetch entirely.
        imageUrl ?: return
        val httpRequest = HttpRequest(imageUrl, imageUrl, null, true)
        DataManager.getInstance().fetchData(httpRequest, ImageDataResponse(imageUrl, this))
    }

    /**
     * Sets the horizontal margins for this carousel item.
     */
    fun setItemMargins(startMargin: Int, endMargin: Int) {
        (itemView as? CarouselItemViewContainer)?.setMargins(startMargin, 0, endMargin, 0)
    }

    override fun clear() {
        (itemView as? CarouselItemViewContainer)?.clear()
    }

    override fun overrideOptionsLayoutResource(@LayoutRes optionLayoutRes: Int?) {
        // A null resource keeps the current layout; a new one takes effect from the next bindData.
        optionLayoutRes.notNull { this.optionLayoutRes = it }
    }
}
