package com.daldario.cloud.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.daldario.cloud.ui.components.InputCmpState

/**
 * The speech button of the input bar: hidden while there is nothing to do or text to send, selected
 * while listening.
 */
open class StatefulSpeecherView(context: Context, attrs: AttributeSet?) : SpeecherImageView(context, attrs) {
    private var state: InputCmpState? = null

    fun applyState(newState: InputCmpState, forceState: Boolean = false) {
        if (!forceState && state == newState) return
        state = newState
        visibility = when (newState) {
            InputCmpState.None, InputCmpState.Send -> View.GONE
            else -> View.VISIBLE
        }
        isSelected = newState == InputCmpState.Speech
    }
}
