/*
 * An image view that clips its drawing to a rounded rectangle whose four corners can differ.
 * setCornerRadius stores the radii and asks for a redraw, and onDraw rebuilds the clip path at the
 * current size each time before the image is drawn.
 */
package com.daldario.cloud.ui.views.carousel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * The thumbnail of a carousel item, with its corners rounded as set.
 */
class RoundedImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    private val radii = FloatArray(8)
    private val clip = Path()

    fun setCornerRadius(topLeft: Float, topRight: Float, bottomRight: Float, bottomLeft: Float) {
        // Path takes an x and a y radius per corner, clockwise from top left, so each value is
        // written twice into the 8 slots.
        floatArrayOf(topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft).copyInto(radii)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        clip.reset()
        // Rebuilt on each draw, so the clip follows any change of size.
        clip.addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radii, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(clip)
        // The clip is saved and restored around the draw, so it does not leak into later drawing
        // on the canvas.
        super.onDraw(canvas)
        canvas.restore()
    }
}
