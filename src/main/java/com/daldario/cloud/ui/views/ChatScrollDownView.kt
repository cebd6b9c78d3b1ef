package com.daldario.cloud.ui.views

import android.util.Log
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import androidx.recyclerview.widget.LinearLayoutManager
import com.daldario.cloud.core.utils.weakRef
import com.daldario.cloud.ui.R

/**
 * Manages the visibility state for a scroll-down button, showing it while the last items
 * of the list are out of sight and hiding it once they are visible again.
 *
 * @param view The view whose visibility to affect.
 * @param linearLayoutManager Used to find the last visible item and the item count.
 * @param scrollable Passed on to [AutoScrollAdapter].
 *
 * @property view A touchable button, displaying a downpointing arrow.
 * When clicked, notifies [AutoScrollAdapter.onButtonClicked] and hides itself.
 */
class ChatScrollDownView(
    val view: View,
    linearLayoutManager: LinearLayoutManager,
    scrollable: ScrollableView
) : AutoScrollAdapter(scrollable) {

    private var previousLastVisibleItem = 0
    /**
     * Held weakly so this helper does not keep the layout manager alive; destruct clears the
     * reference.
     */
    private val linearLayoutManager = linearLayoutManager.weakRef()

    init {
        view.setOnClickListener {
            super.onButtonClicked()
            hideScrollDownButton()
        }
        view.setBackgroundResource(R.drawable.scrolldown_icon)
        // Starts hidden and disabled, so the first check for the show state can pass.
        setVisibility(View.INVISIBLE)
    }

    /**
     * Hides the button when the last visible item lies within the last [getDelta] items,
     * and shows it when the last visible item is before them.
     */
    override fun onScrolled(scrollableView: View, dx: Int, dy: Int) {
        val lastVisibleItem = linearLayoutManager.get()?.findLastVisibleItemPosition() ?: -1

        // -1 means no item is visible, so there is nothing to decide yet.
        if (lastVisibleItem == -1) {
            return
        }

        val itemCount = linearLayoutManager.get()?.itemCount ?: 0
        val endRange = getDelta()

        val lastItems = (itemCount - endRange)..itemCount

        // isEnabled is the shown/hidden flag, so each transition starts once rather than on every
        // scroll event. Example: itemCount 20 and delta 3 give 17..20; a last visible item of 17
        // hides the button, and 16 shows it.
        if (view.isEnabled && (lastVisibleItem in lastItems)) {
            hideScrollDownButton()
            previousLastVisibleItem = lastVisibleItem
            return
        }

        if (!view.isEnabled && lastVisibleItem < lastItems.first) {
            showScrollDownButton()
            previousLastVisibleItem = lastVisibleItem
            return
        }
    }

    /**
     * Applies the shown state ([View.VISIBLE]) or the hidden state (any other value)
     * to the view without animation.
     */
    override fun setVisibility(state: Int) {
        if (state == View.VISIBLE) {
            view.alpha = 1f
            // The background drawable's alpha is set separately from the view's alpha.
            view.background.alpha = 255
            view.isEnabled = true
            view.isClickable = true
        } else {
            view.alpha = 0f
            view.background.alpha = 0
            view.isEnabled = false
            view.isClickable = false
            // Moves screen-reader focus off the button once it is invisible.
            view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null)
        }
    }

    /**
     * Helper function encapsulates the complex of view attributes and state that constitute
     * the "hidden state".
     * Used by this class only.
     *
     * Includes animation sequence to achieve the visual animated transition.
     */
    private fun hideScrollDownButton() {
        Log.v("scroller", "hideScroll")
        view.takeIf { it.isEnabled }?.let {
            Log.d("scroller", "hideScroll animate, starting alpha: ${it.alpha}")
            // The flag flips before the animation runs, so repeated scroll events see the new
            // state at once and do not start the animation again.
            it.isEnabled = false
            it.animate()
                .setInterpolator(AccelerateInterpolator())
                .alpha(0f)
                .setDuration(200L)
                .withEndAction {
                    setVisibility(View.INVISIBLE)
                }
        }
    }

    /**
     * Helper function encapsulates the complex of view attributes and state that constitute
     * the "showing state".
     * Used by this class only.
     *
     * Includes animation sequence to achieve the visual animated transition.
     */
    private fun showScrollDownButton() {
        Log.v("scroller", "showScroll")
        view.takeIf { !it.isEnabled }?.let {
            Log.d("scroller", "showScroll animate, starting alpha: ${it.alpha}")
            it.isEnabled = true
            it.animate()
                .setInterpolator(AccelerateDecelerateInterpolator())
                .alpha(1f)
                .setStartDelay(60L)
                .setDuration(250L)
                .withEndAction {
                    setVisibility(View.VISIBLE)
                }
        }
    }

    fun destruct() {
        linearLayoutManager.clear()
    }


}
