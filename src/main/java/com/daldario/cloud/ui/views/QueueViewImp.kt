/*
 * Builds a horizontal strip with two texts inflated from the same layout: a queue-position text on
 * the left and a clickable cancel text on the right, which starts hidden. The notifier from
 * getNotifier handles "queue_position" notifications: it rewrites the position text from the
 * InQueueEvent payload and shows or hides the cancel text. A click on the cancel text is passed to
 * eventListener as a CmpEvent. All child views are created in the constructor, so every other
 * method depends on it having built them.
 */
package com.daldario.cloud.ui.views

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.daldario.cloud.core.utils.DispatchContinuation
import com.daldario.cloud.core.utils.Notifiable
import com.daldario.cloud.core.utils.Notification
import com.daldario.cloud.integration.core.InQueueEvent
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.structure.CmpEvent
import com.daldario.cloud.ui.structure.configuration.StyleConfig
import com.daldario.cloud.ui.utils.placeDrawable
import com.daldario.cloud.ui.utils.setStyleConfig

/**
 * Component which presents position in queue view in chat.
 */
class QueueViewImp : StripView<LinearLayout, Unit>, QueueCmpAdapter {

    /**
     * Passed to setMargins, which takes pixels, so the cancel text sits 6 px to the right of the
     * queue text.
     */
    private val viewsMargin = 6
    private lateinit var queueText: TextView
    private lateinit var cancelChat: TextView

    override var positionInChat: Int = -1

    /**
     * Initialising constructor.
     */
    constructor(context: Context?) : super() {
        // The views are built only when a context is given; otherwise the lateinit texts stay
        // unset, so the other methods need a non-null context.
        context?.let {
            stripContainer =
                LinearLayout(context)
            stripContainer.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            stripContainer.orientation = LinearLayout.HORIZONTAL
            // With cancelChat weighted 1.0, the cancel text takes the whole of this weight sum, so
            // any spare width goes to it.
            stripContainer.weightSum = 1.0f

            // Both texts are inflated with attachToRoot false and added explicitly below: queue
            // text first, so it sits on the left, then cancel text on the right.
            queueText = LayoutInflater.from(context)
                .inflate(R.layout.queue_strip_text, stripContainer, false) as AppCompatTextView
            cancelChat = LayoutInflater.from(context)
                .inflate(R.layout.queue_strip_text, stripContainer, false) as AppCompatTextView

            (queueText.layoutParams as? LinearLayout.LayoutParams)?.apply {
                gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
            }
            queueText.gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
            stripContainer.addView(queueText)

            (cancelChat.layoutParams as? LinearLayout.LayoutParams)?.apply {
                weight = 1.0f
                setMargins(viewsMargin, 0, 0, 0)
                gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
            }
            cancelChat.gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
            // Stays hidden until a notification carries a cancel label.
            cancelChat.visibility = View.GONE
            cancelChat.isClickable = true
            cancelChat.setOnClickListener {
                // Clicks are dropped when no listener is set; otherwise the listener gets source
                // "Component" and event "queueBarCmp"/"activated".
                eventListener?.let { it("Component", CmpEvent("queueBarCmp", "activated")) }
            }
            stripContainer.addView(cancelChat)
        }
    }

    /**
     * Set the drawable of the queue text.
     */
    override fun setDrawable(drawableConfig: DrawableConfig) {
        // Does nothing without a drawable; padding is optional and the location falls back to 0.
        drawableConfig.drawable?.let { drawable ->
            drawableConfig.compoundDrawablesPadding?.let { padding ->
                queueText.compoundDrawablePadding = padding
            }
            queueText.placeDrawable(
                drawable.apply {
                    // Gives the drawable bounds equal to its intrinsic size before it is placed,
                    // e.g. a 24x24 drawable gets bounds 0,0,24,24.
                    setBounds(0, 0, intrinsicWidth, intrinsicHeight)
                },
                drawableConfig.drawableLocation ?: 0
            )
        }
    }

    override fun setTextStyle(styleConfig: StyleConfig) {
        // Both texts get the same style.
        queueText.setStyleConfig(styleConfig)
        cancelChat.setStyleConfig(styleConfig)
    }

    /**
     * Set container's gravity
     */
    override fun gravity(gravity: Int) {
        stripContainer.gravity = gravity
    }

    /**
     * Set container's layout gravity
     */
    override fun locateOnTop() {
        layoutGravity(Gravity.TOP)
    }

    /**
     * Returns a notifier which updates the queue position and the cancel option.
     */
    override fun getNotifier(): Notifiable {
        return object : Notifiable {
            override fun onNotify(notification: Notification, dispatcher: DispatchContinuation) {
                // Only "queue_position" is handled; other names leave the views unchanged.
                when (notification.notification) {
                    "queue_position" -> {
                        // A payload that is not an InQueueEvent changes nothing.
                        val event = notification.data as? InQueueEvent
                        event?.run {
                            Log.i(
                                TAG,
                                "got position update: " +
                                        "position=${event.position}, " +
                                        "enableCancel=${event.unavailableFormEnabled}"
                            )
                            // The position is formatted as text, e.g. position 3 becomes "3", next
                            // to the branded label.
                            queueText.text = queueText.context.getString(
                                R.string.queue_position_display,
                                event.positionBranded,
                                event.position.toString()
                            )
                            // Cancel visibility follows cancelWaitBranded being non-null, not the
                            // unavailableFormEnabled flag logged above.
                            event.cancelWaitBranded?.run {
                                cancelChat.text = event.cancelWaitBranded
                                cancelChat.visibility = View.VISIBLE
                            } ?: run {
                                cancelChat.visibility = View.GONE
                            }
                        }
                    }
                }
            }

            /**
             * Must list the same names the when block handles.
             */
            override fun notifications(): ArrayList<String> {
                return arrayListOf("queue_position")
            }
        }
    }

    companion object {
        const val TAG: String = "QueuePosition"
    }
}
