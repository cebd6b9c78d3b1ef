/*
 * Creates bubble views for incoming elements and restyles any BubbleContentUIAdapter for the
 * incoming, outgoing or system side. Each apply method changes the adapter in place and returns
 * that same instance, so a call can be chained or used as an expression. Margins are given in dp
 * and turned into pixels by toPx. The status view is switched only when the adapter also
 * implements the extended interface; a plain adapter skips that step.
 */
package com.daldario.cloud.ui.views.chatelement

import android.content.Context
import android.view.Gravity
import androidx.core.content.ContextCompat
import com.daldario.cloud.core.utils.toPx
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.structure.configuration.IncomingElementUIProvider
import com.daldario.cloud.ui.structure.configuration.StyleConfig
import com.daldario.cloud.ui.views.adapters.BubbleContentUIAdapter
import com.daldario.cloud.ui.views.adapters.ExtendedBubbleContentUIAdapter

/**
 * The SDK's bubbles, and the look of each side: incoming at the start on a light bubble, outgoing at
 * the end on the primary colour with its delivery status, system messages centred without a bubble.
 */
object BubbleFactory : IncomingElementUIProvider.IncomingBubbleFactory {

    /**
     * Each call builds a new BubbleContentView, and the same class serves as both the plain and
     * the extended adapter.
     */
    override fun createIncoming(context: Context): BubbleContentAdapter = BubbleContentView(context)

    override fun createExtendedIncoming(context: Context): ExtendedBubbleContentAdapter = BubbleContentView(context)

    /**
     * The drawable and the colour are resolved from the adapter's own uiContext, so the adapter
     * must already be attached to a context.
     */
    fun applySDKIncomingCustomization(adapter: BubbleContentUIAdapter): BubbleContentUIAdapter = adapter.apply {
        uiBackground = ContextCompat.getDrawable(uiContext, R.drawable.bubble_incoming)
        setTextStyle(StyleConfig(textColor = ContextCompat.getColor(uiContext, R.color.incoming_text)))
        // START is OR-ed with BOTTOM, which pins the bubble to the leading, lower corner of its
        // cell.
        setComponentAlignment(Gravity.START or Gravity.BOTTOM)
        // The 12 dp and 48 dp values sit in the first and third places here and are swapped for
        // outgoing bubbles, so the two sides mirror each other's gap.
        setMargins(12.toPx(), 4.toPx(), 48.toPx(), 4.toPx())
        (this as? ExtendedBubbleContentUIAdapter)?.enableStatusView(false)
    }

    fun applySDKOutgoingCustomization(adapter: BubbleContentUIAdapter): BubbleContentUIAdapter = adapter.apply {
        uiBackground = ContextCompat.getDrawable(uiContext, R.drawable.bubble_outgoing)
        setTextStyle(StyleConfig(textColor = ContextCompat.getColor(uiContext, R.color.outgoing_text)))
        // END with BOTTOM puts the bubble in the trailing, lower corner, opposite to incoming
        // bubbles.
        setComponentAlignment(Gravity.END or Gravity.BOTTOM)
        setMargins(48.toPx(), 4.toPx(), 12.toPx(), 4.toPx())
        (this as? ExtendedBubbleContentUIAdapter)?.enableStatusView(true)
    }

    fun applySDKSystemCustomization(adapter: BubbleContentUIAdapter): BubbleContentUIAdapter = adapter.apply {
        // A null background removes any bubble drawable, so system text sits directly on the chat.
        uiBackground = null
        setTextStyle(StyleConfig(textColor = ContextCompat.getColor(uiContext, R.color.system_text)))
        setComponentAlignment(Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM)
        // The text inside the component is also centred horizontally and kept at the top, on top
        // of the placement of the component itself.
        setTextAlignment(Gravity.CENTER_HORIZONTAL, Gravity.TOP)
        // Equal 24 dp on both sides keep the centred text symmetric.
        setMargins(24.toPx(), 4.toPx(), 24.toPx(), 4.toPx())
        (this as? ExtendedBubbleContentUIAdapter)?.enableStatusbar(false)
    }
}
