/*
 * Styles a chat bar adapter in place and returns that same instance. This lets it serve wherever a
 * (ChatbarCmpAdapter) -> ChatbarCmpAdapter transform is expected.
 */
package com.daldario.cloud.ui.structure.configuration

import android.content.Context
import android.view.Gravity

import androidx.core.content.ContextCompat

import com.daldario.cloud.core.utils.toPx
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.components.ChatbarUnitConfig
import com.daldario.cloud.ui.views.ChatbarCmpAdapter

internal class ChatBarCmpConfig(private val context: Context) : (ChatbarCmpAdapter) -> ChatbarCmpAdapter {
    override fun invoke(cmpAdapter: ChatbarCmpAdapter): ChatbarCmpAdapter {
        cmpAdapter.run {
            // Inside run, this refers to the adapter, so the qualified reference is needed to
            // reach the class's stored context for resource lookups.
            val context: Context = this@ChatBarCmpConfig.context
            setBackground(
                ContextCompat.getDrawable(context, R.drawable.layout_elevated_background)?.mutate()
            )
            configAgentCmp(
                ChatbarUnitConfig().apply {
                    drawableConfig.compoundDrawablesPadding = 8.toPx()
                    setGravity(Gravity.START or Gravity.CENTER_VERTICAL)
                }
            )
            configEndCmp(
                ChatbarUnitConfig().apply {
                    setGravity(Gravity.END or Gravity.CENTER_VERTICAL)
                }
            )
            setUserTranscriptImage(ContextCompat.getDrawable(context, R.drawable.email)?.mutate())
            // Padding is passed as plain numbers, while compound drawable padding and elevation go
            // through toPx.
            setPadding(16, 9, 16, 14)
            gravity(Gravity.TOP or Gravity.CENTER_VERTICAL)
            setCmpElevation(4.toPx().toFloat())
        }
        return cmpAdapter
    }
}
