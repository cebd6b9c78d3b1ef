/*
 * Shows a label with a yes and a no button and reports which one the user taps. setOptions fills
 * and shows the buttons, tags each with its option and enables the row; a tap reads that tag back
 * and passes it to the listener. setFeedback disables the row and leaves only the chosen button
 * visible. clear re-enables the row, shows both buttons and drops the listener.
 */
package com.daldario.cloud.ui.structure.feedback

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.daldario.cloud.core.utils.toPx
import com.daldario.cloud.core.utils.weakRef
import com.daldario.cloud.ui.databinding.DummyFeedbackLayoutBinding
import com.daldario.cloud.ui.structure.configuration.StyleConfig
import java.lang.ref.WeakReference

class FeedbackViewDummy(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FeedbackUIAdapter, LinearLayout(context, attributeSet, defStyleAttr) {
    /**
     * Held weakly, so this view does not keep the listener alive; once it is collected or cleared,
     * taps reach no one.
     */
    var listener: WeakReference<FeedbackListener>? = null
    var binding: DummyFeedbackLayoutBinding
    private val clickListener = View.OnClickListener { handleClick(it) }

    init {
        binding = DummyFeedbackLayoutBinding.inflate(LayoutInflater.from(context), this)
        // Creates params when none are set, so the cast and margin changes below always have an
        // object to work on.
        if (layoutParams == null) {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
            )
        }
        orientation = HORIZONTAL
        val params = layoutParams as LayoutParams
        params.setMargins(0, 10.toPx(), 0, 0)
        params.gravity = Gravity.END
        weightSum = 1f
        isFocusable = false
        isFocusableInTouchMode = false
        isClickable = true

    }

    private fun handleClick(view: View?) {
        // setFeedback turns this off, so taps after a choice is shown are ignored.
        if (!isEnabled) return
        (view?.tag as? FeedbackOption)?.let { feedbackOption ->
            listener?.get()?.onFeedback(feedbackOption)
        }
    }

    override fun setOptions(feedbackOption: List<Pair<String, FeedbackOption>>) {
        isEnabled = true
        // Only the keys "positive" and "negative" map to a button; any other key is skipped. A
        // non-TextView button gets no text, but its tag, visibility and click listener are still
        // set.
        feedbackOption.map {
            when (it.first) {
                "positive" -> binding.fbYes
                "negative" -> binding.fbNo
                else -> null
            }?.let { view ->
                (view as? TextView)?.text = it.second.text
                view.tag = it.second
                view.isVisible = true
                view.setOnClickListener(clickListener)
            }
        }
    }

    override fun setLabel(label: String) {
        binding.fbLabel.text = label
    }

    override fun setFeedback(feedback: String) {
        isEnabled = false

        // Any other value still disables the row but changes no visibility.
        when (feedback) {
            "positive" -> {
                binding.fbNo.isVisible = false
                binding.fbYes.isVisible = true
            }

            "negative" -> {
                binding.fbYes.isVisible = false
                binding.fbNo.isVisible = true
            }
        }
    }

    override fun setListener(listener: FeedbackListener) {
        this.listener = listener.weakRef()
    }

    override fun clear() {
        isEnabled = true
        binding.fbNo.isVisible = true
        binding.fbYes.isVisible = true
        // Clears the weak reference itself, so taps reach no listener until setListener is called
        // again.
        listener?.clear()
    }

    override fun setStyleConfig(styleConfig: StyleConfig) {
    }

    constructor(context: Context) : this(context, null) {
    }

    constructor(
        context: Context,
        attributeSet: AttributeSet?
    ) : this(context, attributeSet, 0)
}
