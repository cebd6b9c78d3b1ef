/*
 * Lays out a chat message bubble from the inflated ChatBubbleViewBinding and answers every styling
 * and content call of ExtendedBubbleContentAdapter on its child views. Some style calls, such as
 * setTimestampStyle and setStatusIconConfig with a config, store state that later setTime and
 * setStatus calls read, so those styles must come before the content for it to use them. The
 * enableStatusView switch is remembered and applied on each setStatus, while the timestamp and
 * statusbar switches change visibility at once.
 */
package com.daldario.cloud.ui.views.chatelement

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.daldario.cloud.core.utils.toDateFormat
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.databinding.ChatBubbleViewBinding
import com.daldario.cloud.ui.structure.configuration.StyleConfig
import com.daldario.cloud.ui.structure.configuration.TimestampStyle
import com.daldario.cloud.ui.utils.setStyleConfig
import com.daldario.cloud.ui.views.StatusIconConfig

/**
 * A message bubble: the text on its background, an optional avatar beside it, and below it the
 * time and, when enabled, the delivery status as an icon and a word.
 */
open class BubbleContentView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs), ExtendedBubbleContentAdapter {

    /**
     * Inflated straight into this layout, so the bubble's views are its children.
     */
    val binding = ChatBubbleViewBinding.inflate(LayoutInflater.from(context), this)

    /**
     * Empty until setTimestampStyle; setTime formats with whatever format this holds then.
     */
    private var timestampStyle = TimestampStyle.empty()
    /**
     * Read on each setStatus to decide whether the status line shows.
     */
    private var statusEnabled = true
    /**
     * The library's own icons, used until setStatusIconConfig gives a non-null config, which
     * replaces them all.
     */
    private var statusIconConfig = StatusIconConfig().apply {
        iconOk = ContextCompat.getDrawable(context, R.drawable.status_ok)
        iconPending = ContextCompat.getDrawable(context, R.drawable.status_pending)
        iconBroken = ContextCompat.getDrawable(context, R.drawable.status_broken)
        iconError = ContextCompat.getDrawable(context, R.drawable.status_error)
    }

    init {
        orientation = HORIZONTAL
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Needed for ClickableSpans and links in the text to answer taps.
        binding.bubbleText.movementMethod = LinkMovementMethod.getInstance()
    }

    override val uiContext: Context
        get() = context

    override var uiBackground: Drawable?
        get() = binding.bubbleText.background
        set(value) {
            binding.bubbleText.background = value
        }

    override var adaptSelectableText: Boolean
        get() = binding.bubbleText.isTextSelectable
        set(value) {
            binding.bubbleText.setTextIsSelectable(value)
        }

    override fun getView(): View = this

    override fun setText(text: Spanned) {
        binding.bubbleText.text = text
    }

    override fun setTime(timestamp: Long) {
        // Shows the time even after enableTimestampView(false) had hidden it.
        binding.bubbleTime.visibility = View.VISIBLE
        binding.bubbleTime.text = timestamp.toDateFormat(timestampStyle.format)
    }

    /** 1 delivered, -1 and 2 on their way, -2 broken, -3 failed. */
    override fun setStatus(status: Int) {
        // The status goes into the icon config first, and its icon is read right after and put at
        // the start side.
        statusIconConfig.status = status
        binding.bubbleStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(statusIconConfig.icon, null, null, null)
        binding.bubbleStatus.text = when (status) {
            // Any other code leaves the word empty while the icon is still set.
            1 -> context.getString(R.string.status_delivered)
            -3, -2 -> context.getString(R.string.status_failed)
            -1, 2 -> context.getString(R.string.status_pending)
            else -> ""
        }
        // A disabled status stays hidden even though its icon and text were updated.
        binding.bubbleStatus.visibility = if (statusEnabled) View.VISIBLE else View.GONE
    }

    override fun setDefaultStyle(styleConfig: StyleConfig, timestampStyle: TimestampStyle) {
        setTextStyle(styleConfig)
        setTimestampStyle(timestampStyle)
    }

    override fun setTextStyle(styleConfig: StyleConfig) {
        binding.bubbleText.setStyleConfig(styleConfig)
    }

    override fun setTimestampStyle(timestampStyle: TimestampStyle) {
        this.timestampStyle = timestampStyle
        binding.bubbleTime.setStyleConfig(timestampStyle.styleConfig)
    }

    override fun enableTimestampView(enable: Boolean) {
        binding.bubbleTime.visibility = if (enable) View.VISIBLE else View.GONE
    }

    override fun setMargins(left: Int, top: Int, right: Int, bottom: Int) {
        // The bubble's margins become this layout's padding, so they apply inside its own bounds.
        setPadding(left, top, right, bottom)
    }

    override fun setComponentAlignment(alignment: Int) {
        gravity = alignment
        // The inner content takes only the horizontal part; e.g. END or CENTER_VERTICAL leaves
        // END.
        binding.bubbleContent.gravity = alignment and Gravity.HORIZONTAL_GRAVITY_MASK
    }

    override fun setBubblePadding(left: Int, top: Int, right: Int, bottom: Int) {
        binding.bubbleContent.setPadding(left, top, right, bottom)
    }

    override fun setTextPadding(left: Int, top: Int, right: Int, bottom: Int) {
        binding.bubbleText.setPadding(left, top, right, bottom)
    }

    override fun setTextMargins(left: Int, top: Int, right: Int, bottom: Int) {
        (binding.bubbleText.layoutParams as? MarginLayoutParams)?.setMargins(left, top, right, bottom)
    }

    override fun setTextAlignment(hAlignment: Int, vAlignment: Int) {
        // Both parts are OR-ed into one gravity, e.g. START and TOP.
        binding.bubbleText.gravity = hAlignment or vAlignment
    }

    override fun setStatusViewTextStyle(statusStyle: StyleConfig) {
        binding.bubbleStatus.setStyleConfig(statusStyle)
    }

    override fun setStatusMargins(left: Int, top: Int, right: Int, bottom: Int) {
        (binding.bubbleStatus.layoutParams as? MarginLayoutParams)?.setMargins(left, top, right, bottom)
    }

    override fun enableStatusView(enable: Boolean) {
        statusEnabled = enable
        // Enabling again shows nothing until the next setStatus.
        if (!enable) binding.bubbleStatus.visibility = View.GONE
    }

    override fun setAvatar(avatar: Drawable?) {
        binding.bubbleAvatar.setImageDrawable(avatar)
        // A null avatar hides the avatar view.
        binding.bubbleAvatar.visibility = if (avatar != null) View.VISIBLE else View.GONE
    }

    override fun setAvatarMargins(left: Int, top: Int, right: Int, bottom: Int) {
        (binding.bubbleAvatar.layoutParams as? MarginLayoutParams)?.setMargins(left, top, right, bottom)
    }

    /**
     * Only works while the statusbar's params are LinearLayout params; otherwise nothing changes.
     */
    override fun setStatusbarAlignment(alignment: Int) {
        (binding.bubbleStatusbar.layoutParams as? LayoutParams)?.gravity = alignment
    }

    override fun setStatusbarComponentsAlignment(alignment: Int) {
        binding.bubbleStatusbar.gravity = alignment
    }

    override fun setStatusIconConfig(statusIcon: StatusIconConfig?) {
        // A null config keeps the current icons.
        statusIcon?.let { statusIconConfig = it }
    }

    override fun setStatusIconConfig(styleIdRes: Int) {
        // Applies the style resource as the status view's text appearance.
        TextViewCompat.setTextAppearance(binding.bubbleStatus, styleIdRes)
    }

    override fun enableStatusbar(enable: Boolean) {
        // Shows or hides the whole statusbar, time and status together.
        binding.bubbleStatusbar.visibility = if (enable) View.VISIBLE else View.GONE
    }
}
