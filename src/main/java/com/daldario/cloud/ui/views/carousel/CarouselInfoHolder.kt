/*
 * Binds a carousel chat element's timestamp and HTML content to an optional CarouselInfoContainer.
 * Each property setter stores its value and then forwards it to infoView, so nothing is drawn
 * while infoView is null. Setting elementController applies its text and timestamp styles as the
 * view's defaults, using empty styles for any the controller lacks.
 */
package com.daldario.cloud.ui.views.carousel

import android.graphics.drawable.Drawable
import android.text.Spanned
import android.view.View
import com.daldario.cloud.core.utils.TextTagHandler
import com.daldario.cloud.core.utils.toSpanned
import com.daldario.cloud.ui.structure.configuration.StyleConfig
import com.daldario.cloud.ui.structure.configuration.TimestampStyle
import com.daldario.cloud.ui.structure.configuration.UiConfigurations
import com.daldario.cloud.ui.structure.elements.CarouselChatElement
import com.daldario.cloud.ui.viewholder.controllers.UIElementController

open class CarouselInfoHolder(
    var infoView: CarouselInfoContainer? = null,
) : ElementControlledViewHolder {

    /**
     * A null controller applies nothing, so the view keeps whatever styling it had before.
     */
    override var elementController: UIElementController? = null
        set(value) {
            field = value
            value?.let {
                infoView?.setDefaultStyle(
                    elementController?.textStyleConfig ?: StyleConfig.empty(),
                    elementController?.timestampStyle ?: TimestampStyle.empty())
            }
        }

    protected var text: Spanned = toSpanned("")
        set(msg) {
            field = msg
            infoView?.setText(msg)
        }

    protected var timeStamp: Long? = null
        set(time) {
            field = time
            time?.let {
                // With a null controller the safe call yields null, the comparison with true fails
                // and the timestamp view is disabled.
                if (elementController?.isEnabled("TimestampDisplay"
                        ,UiConfigurations.FeaturesDefaults.isEnabled("TimestampDisplay")) == true) {
                    infoView?.setTime(it)
                } else {
                    infoView?.enableTimestamp(false)
                }
            }
        }

    protected var icon: Drawable? = null
        set(drawable) {
            field = drawable
            infoView?.setIcon(drawable)
        }

    override fun update(data: Any?) {
        (data as? CarouselChatElement)?.let {
            timeStamp = it.timestamp()
            text = TextTagHandler.getSpannedHtml(it.content) ?: toSpanned("")
        }
    }

    override fun getView(): View? = infoView?.getView()
}
