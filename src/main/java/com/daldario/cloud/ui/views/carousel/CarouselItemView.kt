/*
 * Builds one carousel card: a CardView holding a thumbnail, a title and description block, and an
 * options container, all inflated through a view binding. The ItemProperties constructor stores
 * the properties and styles the card once. That styling covers info placement through a
 * ConstraintSet, text styling, the width and a thumbnail height derived from it, corner radius,
 * background and elevation. When the parent does not force an exact height, onMeasure adds up the
 * image, options and info heights. getInfoHeight may let the description grow into space kept for
 * option buttons not yet added; their expected count is read from the options container's tag.
 * clear resets the content so the view can be bound again.
 */
package com.daldario.cloud.ui.views.carousel

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.TOP

import com.daldario.cloud.core.utils.toPx
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.databinding.CarouselItemViewBinding
import com.daldario.cloud.ui.views.carousel.CarouselItemConfiguration.ItemInfoAlignment

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class CarouselItemView : CardView, CarouselItemViewContainer {

    companion object {
        // Image height as a percentage of the item width
        private const val IMAGE_SIZE_PERC = 48
    }

    /**
     * The default, AlignThumbBottom, means an item with no infoTextAlignment still gets rounded top
     * corners on its thumbnail.
     */
    private var infoAlignmentStatus = ItemInfoAlignment.AlignThumbBottom

    /**
     * Set in the base constructor by inflating the layout directly into this card, so every other
     * constructor and method can use it.
     */
    private lateinit var binding: CarouselItemViewBinding

    /**
     * Only the ItemProperties constructor assigns this; onMeasure, getInfoHeight and clear all
     * read it.
     */
    private lateinit var itemProperties: CarouselItemsViewAdapter.ItemProperties

    constructor(
        context: Context,
    ) : this(context, null)

    constructor(
        context: Context,
        attrs: AttributeSet?,
    ) : this(context, attrs, 0)

    /**
     * Delegates to the three-argument constructor first, so the binding exists before the
     * properties are stored and applied.
     */
    constructor(
        context: Context,
        itemProperties: CarouselItemsViewAdapter.ItemProperties,
    ) : this(context, null, 0) {
        this.itemProperties = itemProperties
        applyProperties(itemProperties)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        // FrameLayout.LayoutParams extends MarginLayoutParams, so setMargins takes effect as long
        // as a parent does not replace these params.
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Passing this as root attaches the inflated layout as the card's child.
        binding =
            CarouselItemViewBinding.inflate(LayoutInflater.from(context), this)
        setContentPadding(0, 0, 0, 0)
        setPadding(0,0,0,0)
        // Default shadow room, read by getCardStylingMeasure; applyProperties replaces it when
        // itemElevation is given.
        maxCardElevation = 30.toPx().toFloat()
        useCompatPadding = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
        // Keeps CardView from insetting its content by the corner radius, so the thumbnail reaches
        // the card edges.
        preventCornerOverlap = false
    }

    /**
     * Order matters: setInfoAlignment runs first because it updates infoAlignmentStatus, which the
     * rounded-corner check below reads. A null field leaves the matching default from the layout
     * or constructor in place.
     */
    private fun applyProperties(itemProperties: CarouselItemsViewAdapter.ItemProperties) {
        itemProperties.infoTextAlignment?.let { setInfoAlignment(it) }
        setInfoTextProperties(itemProperties)
        itemProperties.itemWidth?.let { setLayoutWidth(it) }
        itemProperties.itemMargin?.let { setMargins(it, 0, 0, 0) }
        itemProperties.itemRoundedCorners?.let {
            setRadius(it.toFloat())
            // In these alignments the image is the top-most element
            if (
                infoAlignmentStatus == ItemInfoAlignment.AlignThumbTop ||
                infoAlignmentStatus == ItemInfoAlignment.AlignThumbBottom ||
                infoAlignmentStatus == ItemInfoAlignment.AlignBelowThumb ||
                infoAlignmentStatus == ItemInfoAlignment.AlignBelowOptions
            ) {
                // Only the first two of the four radii get the card radius; the other two stay 0.
                binding.cItemThumb.setCornerRadius(it.toFloat(), it.toFloat(), 0f, 0f)
            }
        }
        itemProperties.itemBackground?.let { background -> setCardBackground(background) }
        itemProperties.itemElevation?.let {
            // maxCardElevation is given the same value, replacing the constructor default so
            // getCardStylingMeasure uses the configured elevation.
            cardElevation = it.toFloat()
            maxCardElevation = it.toFloat()
        }
        itemProperties.infoTextBackground?.let { background ->
            background.constantState?.let {
                binding.cItemTextContainer.background = it.newDrawable()
            }
        }
    }

    private fun setCardBackground(background: Drawable) {
        // A ColorDrawable becomes the CardView's own background color so the card's rounded shape
        // applies, and the inner layout is made transparent so it does not cover it.
        if (background is ColorDrawable) {
            setCardBackgroundColor(background.color)
            binding.cItemConstraint.setBackgroundColor(Color.TRANSPARENT)
        } else {
            // Other drawables go on the inner constraint layout, copied from constant state when
            // one exists, otherwise the given instance itself is used.
            binding.cItemConstraint.background = background.constantState?.newDrawable() ?: background
        }
    }

    /**
     * setLines fixes the exact line count of each TextView, so the title and description keep that
     * height even when their text is shorter.
     */
    private fun setInfoTextMaxLines(titleMinLines: Int, subTitleMinLines: Int) {
        binding.cItemTitle.setLines(titleMinLines)
        binding.cItemDescription.setLines(subTitleMinLines)
    }

    /**
     * A null id clears the thumbnail; callers relying on the interface default get the placeholder
     * drawable.
     */
    override fun setDefaultImage(resourceId: Int?) {
        if (resourceId == null) {
            binding.cItemThumb.setImageDrawable(null)
        } else {
            binding.cItemThumb.setImageResource(resourceId)
        }
    }

    override fun enableImageClick(onImageClick: (() -> Unit)?) {
        binding.cItemThumb.apply {
            // A listener set makes the view clickable, so clickable is set after it.
            setOnClickListener {
                onImageClick?.invoke()
            }
            // With a null callback the listener stays attached but does nothing, and the thumbnail
            // is made neither clickable nor focusable.
            isClickable = onImageClick != null
            isFocusable = isClickable
        }
    }

    /**
     * Null falls back to the placeholder drawable rather than leaving the thumbnail empty.
     */
    override fun setImage(bitmap: Bitmap?) {
        if (bitmap == null) {
            setDefaultImage(R.drawable.placeholder)
        } else {
            binding.cItemThumb.setImageBitmap(bitmap)
        }
    }

    // 1/2: info laid over the image (top/bottom), 3: info below the image,
    // 4: info above the image, 5: info below the options
    private fun setInfoAlignment(alignment: Int) {
        // Stored before the constraints change so applyProperties can decide thumbnail corner
        // rounding from it.
        infoAlignmentStatus = alignment
        val constraintSet = ConstraintSet()
        // Cloning the current layout keeps every constraint not touched below; a value matching no
        // branch reapplies the clone unchanged.
        constraintSet.clone(binding.cItemConstraint)

        when (alignment) {
            ItemInfoAlignment.AlignThumbTop, ItemInfoAlignment.AlignThumbBottom -> {
                constraintSet.connect(binding.cItemThumb.id, TOP, PARENT_ID, TOP)
                constraintSet.connect(
                    binding.cItemTextContainer.id,
                    BOTTOM,
                    binding.cItemThumb.id,
                    BOTTOM
                )
                constraintSet.connect(
                    binding.cItemTextContainer.id,
                    TOP,
                    binding.cItemThumb.id,
                    TOP
                )
                // A match-constraint height makes the text container span the whole thumbnail and
                // overlay it.
                constraintSet.constrainHeight(binding.cItemTextContainer.id, ConstraintSet.MATCH_CONSTRAINT)
                constraintSet.connect(
                    binding.cItemOptionsContainer.id,
                    TOP,
                    binding.cItemThumb.id,
                    BOTTOM
                )
                constraintSet.connect(
                    binding.cItemOptionsContainer.id,
                    BOTTOM,
                    PARENT_ID,
                    BOTTOM
                )
                constraintSet.constrainHeight(binding.cItemOptionsContainer.id, ConstraintSet.MATCH_CONSTRAINT)

                binding.cItemTextContainer.gravity =
                    if (alignment == ItemInfoAlignment.AlignThumbTop) Gravity.TOP else Gravity.BOTTOM
            }
            ItemInfoAlignment.AlignBelowThumb -> {
                constraintSet.connect(binding.cItemThumb.id, TOP, PARENT_ID, TOP)
                // The cloned layout may still tie the text bottom to the thumbnail bottom from an
                // overlay alignment; clearing it lets the text wrap its content under the image.
                constraintSet.clear(binding.cItemTextContainer.id, BOTTOM)
                constraintSet.connect(
                    binding.cItemTextContainer.id,
                    TOP,
                    binding.cItemThumb.id,
                    BOTTOM
                )
                constraintSet.constrainHeight(binding.cItemTextContainer.id, ConstraintSet.WRAP_CONTENT)
                // Options sit below the text and stretch to the card bottom.
                constraintSet.connect(
                    binding.cItemOptionsContainer.id,
                    TOP,
                    binding.cItemTextContainer.id,
                    BOTTOM
                )
                constraintSet.connect(
                    binding.cItemOptionsContainer.id,
                    BOTTOM,
                    PARENT_ID,
                    BOTTOM
                )
                constraintSet.constrainHeight(binding.cItemOptionsContainer.id, ConstraintSet.MATCH_CONSTRAINT)
            }
            ItemInfoAlignment.AlignAboveThumb -> {
                constraintSet.connect(binding.cItemTextContainer.id, TOP, PARENT_ID, TOP)
                // Same clearing as in the below-thumbnail case, so the text keeps its wrapped
                // height at the top.
                constraintSet.clear(binding.cItemTextContainer.id, BOTTOM)
                constraintSet.constrainHeight(binding.cItemTextContainer.id, ConstraintSet.WRAP_CONTENT)
                constraintSet.connect(
                    binding.cItemThumb.id,
                    TOP,
                    binding.cItemTextContainer.id,
                    BOTTOM
                )
                constraintSet.connect(
                    binding.cItemOptionsContainer.id,
                    TOP,
                    binding.cItemThumb.id,
                    BOTTOM
                )
                constraintSet.connect(
                    binding.cItemOptionsContainer.id,
                    BOTTOM,
                    PARENT_ID,
                    BOTTOM
                )
                constraintSet.constrainHeight(binding.cItemOptionsContainer.id, ConstraintSet.MATCH_CONSTRAINT)
            }
            ItemInfoAlignment.AlignBelowOptions -> {
                constraintSet.connect(binding.cItemThumb.id, TOP, PARENT_ID, TOP)
                constraintSet.connect(
                    binding.cItemOptionsContainer.id,
                    TOP,
                    binding.cItemThumb.id,
                    BOTTOM
                )
                // Options wrap their content here, and the text container below them takes the
                // rest of the height down to the card bottom.
                constraintSet.clear(binding.cItemOptionsContainer.id, BOTTOM)
                constraintSet.constrainHeight(binding.cItemOptionsContainer.id, ConstraintSet.WRAP_CONTENT)
                constraintSet.connect(
                    binding.cItemTextContainer.id,
                    TOP,
                    binding.cItemOptionsContainer.id,
                    BOTTOM
                )
                constraintSet.connect(
                    binding.cItemTextContainer.id,
                    BOTTOM,
                    PARENT_ID,
                    BOTTOM
                )
                constraintSet.constrainHeight(binding.cItemTextContainer.id, ConstraintSet.MATCH_CONSTRAINT)
            }
        }

        // Nothing on the layout changes until the set is applied here.
        constraintSet.applyTo(binding.cItemConstraint)
    }

    private fun setInfoTextProperties(itemProperties: CarouselItemsViewAdapter.ItemProperties) {
        // Sizes are read as sp, so a value of 14 scales with the user's font setting.
        itemProperties.infoTitleTextSize?.let {
            binding.cItemTitle.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                it.toFloat()
            )
        }
        itemProperties.infoTextSize?.let {
            binding.cItemDescription.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                it.toFloat()
            )
        }
        itemProperties.infoTitleColor?.let {
            binding.cItemTitle.setTextColor(it)
        }
        itemProperties.infoTextColor?.let {
            binding.cItemDescription.setTextColor(it)
        }
        itemProperties.infoTitleFont?.let { font -> binding.cItemTitle.typeface = font }
        itemProperties.infoFont?.let { font -> binding.cItemDescription.typeface = font }

        // The line counts are not nullable, so they are applied on every call.
        setInfoTextMaxLines(
            titleMinLines = itemProperties.infoTitleMinLines,
            subTitleMinLines = itemProperties.infoSubTitleMinLines
        )
    }

    private fun setLayoutWidth(width: Int) {
        // Example: a width of 500 px gives a thumbnail height of 500 * 48 / 100 = 240 px; integer
        // division drops any fraction.
        layoutParams.width = width
        binding.cItemThumb.layoutParams.height = width * IMAGE_SIZE_PERC / 100
    }

    override fun setMargins(left: Int, top: Int, right: Int, bottom: Int) {
        // If the params are not MarginLayoutParams, the call does nothing.
        if (layoutParams is ViewGroup.MarginLayoutParams) {
            (layoutParams as ViewGroup.MarginLayoutParams).setMargins(left, top, right, bottom)
        }
    }

    /**
     * Resets content for reuse; the description line count goes back to the configured minimum
     * because getInfoHeight may have raised it while measuring.
     */
    override fun clear() {
        tag = null
        // No argument is passed, so the interface default, the placeholder drawable, is used.
        setDefaultImage()
        binding.cItemOptionsContainer.removeAllViews()
        binding.cItemTitle.text = ""
        binding.cItemDescription.text = ""
        binding.cItemOptionsContainer.tag = null
        enableImageClick(null)
        setInfoTextMaxLines(itemProperties.infoTitleMinLines, itemProperties.infoSubTitleMinLines)
    }

    /**
     * Returns the extra vertical and horizontal space that the shadow and corners take. The corner
     * part is (1 - cos 45°) * radius, and the horizontal part multiplies elevation by the system
     * display density. Example: elevation 30, radius 20 and density 2 give a corner part of about
     * 5.86 and a result of about (35.86, 65.86).
     */
    fun getCardStylingMeasure(): Pair<Double, Double> {
        val heightPerspective = maxCardElevation.toDouble()
        val roundedCornerSize = radius
        val angle = Math.toRadians(45.0)
        val cornerShadow =
            (1 - Math.cos(angle)) * roundedCornerSize
        val widthPerspective =
            heightPerspective * Resources.getSystem().displayMetrics.density
        return Pair(heightPerspective + cornerShadow, widthPerspective + cornerShadow)
    }

    /**
     * An EXACTLY height passes straight through; otherwise the height is built from the parts and
     * forced as an EXACTLY spec for the final pass.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var specToUse = heightMeasureSpec
        val mode = MeasureSpec.getMode(heightMeasureSpec)
        if (mode == MeasureSpec.UNSPECIFIED || mode == MeasureSpec.AT_MOST) {
            // This first measure pass fills in the thumbnail's measured height used below.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            val imageHeight = binding.cItemThumb.measuredHeight
            binding.cItemOptionsContainer.measure(widthMeasureSpec, heightMeasureSpec)
            binding.cItemTextContainer.measure(widthMeasureSpec, heightMeasureSpec)

            val optionsContainer = binding.cItemOptionsContainer
            // Options height without padding, divided by the child count to estimate one button
            // row; the max with 1 avoids dividing by zero when no buttons were added.
            val buttonsHeight =
                optionsContainer.measuredHeight -
                        optionsContainer.paddingBottom -
                        optionsContainer.paddingTop
            val oneRowButtonsHeight =
                buttonsHeight / max(binding.cItemOptionsContainer.childCount, 1)
            val maxHeight =
                max(oneRowButtonsHeight, itemProperties.optionsBackground?.intrinsicHeight ?: 0)
            // The tag holds the expected number of option buttons, and space is kept for those not
            // yet added. Example: tag 3, one child and a row height of 50 give (3 - 1) * 50 = 100.
            // A missing or non-Int tag counts as 0, and having more children than the tag clamps
            // the result to 0.
            val totalButtonsHeight =
                max((binding.cItemOptionsContainer.tag as? Int ?: 0) - binding.cItemOptionsContainer.childCount, 0) * maxHeight
            val totalHeight = imageHeight +
                    max(buttonsHeight, maxHeight) + getInfoHeight(totalButtonsHeight, widthMeasureSpec) +
                    binding.cItemConstraint.paddingBottom +
                    binding.cItemConstraint.paddingTop +
                    this.paddingBottom +
                    this.paddingTop +
                    this.contentPaddingBottom +
                    this.contentPaddingTop

            specToUse = MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY)
        }

        super.onMeasure(widthMeasureSpec, specToUse)
    }

    /**
     * Returns the info block's height plus whatever kept space is left over. Only alignments where
     * the text has its own row are measured here; in the overlay alignments the text sits inside
     * the thumbnail, so initialDelta comes back unchanged.
     */
    private fun getInfoHeight(initialDelta: Int, widthSpec: Int): Int {
        var heightDelta = initialDelta
        val alignment = itemProperties.infoTextAlignment
        if (alignment == ItemInfoAlignment.AlignBelowThumb || alignment == ItemInfoAlignment.AlignAboveThumb || alignment == ItemInfoAlignment.AlignBelowOptions) {
            val lineSpacing =
                (
                        binding.cItemDescription.lineHeight *
                                binding.cItemDescription.lineSpacingMultiplier
                        ).toInt()
            // Kept space of at least one line lets the description grow. Example: line spacing 20
            // and a delta of 100 allow 5 extra lines. Text 900 px wide in a 300 px view estimates
            // 3 lines. With 2 minimum lines, linesToShow = min(max(3 - 2 + 1, 0), 5) = 2, so 4
            // lines are set and 60 px of delta remains.
            if (heightDelta > 0 && lineSpacing <= heightDelta) {
                val deltaLines = heightDelta / lineSpacing
                val estimatedLines = ceil(
                    binding.cItemDescription.paint.measureText(binding.cItemDescription.text.toString()) /
                            binding.cItemDescription.measuredWidth
                ).toInt()
                val linesToShow =
                    min(max(estimatedLines - itemProperties.infoSubTitleMinLines + 1, 0), deltaLines)

                val subTitleLines = itemProperties.infoSubTitleMinLines + linesToShow
                binding.cItemDescription.setLines(subTitleLines)
                heightDelta -= linesToShow * lineSpacing
            }

            // The container is measured again after the line change so its measured height
            // includes the added lines.
            binding.cItemTextContainer.measure(
                widthSpec,
                MeasureSpec.makeMeasureSpec(
                    binding.cItemDescription.lineCount * lineSpacing,
                    MeasureSpec.UNSPECIFIED
                )
            )
            // Any kept space not used by extra lines still counts toward the result.
            heightDelta += binding.cItemTextContainer.measuredHeight
        }
        return heightDelta
    }
}
