package com.daldario.cloud.ui.views

import android.view.View
import com.daldario.cloud.ui.structure.configuration.UiConfigurations

/** A list that can scroll to its last item. */
interface ScrollableView {
    fun scrollToEnd()
}

/**
 * Shows a control while the end of a list is out of sight; the control scrolls it back.
 */
abstract class AutoScrollAdapter(private val scrollable: ScrollableView) {

    open fun onButtonClicked() {
        scrollable.scrollToEnd()
    }

    abstract fun onScrolled(scrollableView: View, dx: Int, dy: Int)

    /** How many of the last items may be out of sight before the control shows. */
    open fun getDelta(): Int = UiConfigurations.FeaturesDefaults.getDefault("FastScrollDelta") as? Int ?: 1

    abstract fun setVisibility(state: Int)
}
