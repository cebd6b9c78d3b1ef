package com.daldario.cloud.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.android.controller.ActivityController

/** Finishes the chat screen's host after a test, so its chat's engine stops reconnecting. */
fun ActivityController<*>.finishHost() {
    get().finish()
    destroy()
}

/** Each bubble the chat's list shows: its text, then its status in brackets while that shows. */
fun RecyclerView.bubbleRows(): List<String> {
    measure(0, 0)
    layout(0, 0, 1080, 1920)
    return (0 until adapter!!.itemCount).map { position ->
        val row = findViewHolderForAdapterPosition(position)!!.itemView
        val status = row.findViewById<TextView>(R.id.bubble_status)
        row.findViewById<TextView>(R.id.bubble_text)!!.text.toString() +
            (if (status?.visibility == View.VISIBLE) " [${status.text}]" else "")
    }
}
