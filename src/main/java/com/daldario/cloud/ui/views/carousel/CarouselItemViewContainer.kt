/*
 * Contract for carousel item views: setMargins and enableImageClick must be implemented, while
 * setDefaultImage, setImage and clear do nothing unless overridden. The default image id is the
 * placeholder drawable.
 */
package com.daldario.cloud.ui.views.carousel

import android.graphics.Bitmap

import androidx.annotation.DrawableRes

import com.daldario.cloud.ui.R

interface CarouselItemViewContainer {
    fun setMargins(left: Int, top: Int, right: Int, bottom: Int)
    fun setDefaultImage(
        @DrawableRes resourceId: Int? = R.drawable.placeholder
    ) {
        // do nothing
    }
    fun setImage(bitmap: Bitmap?) {
        // do nothing
    }

    fun enableImageClick(onImageClick: (() -> Unit)? = null)

    fun clear() {
        // do nothing
    }
}
