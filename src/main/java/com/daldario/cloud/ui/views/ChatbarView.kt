/*
 * Binds a ChatbarData to the bar's agent, transcript and end-chat views, and applies look settings
 * through the ChatbarCmpAdapter calls. Each update call replaces the text, the images and the
 * click handlers with those of the new data. The transcript and end-chat views are shown only
 * while their callbacks are set.
 */
package com.daldario.cloud.ui.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.daldario.cloud.core.utils.DispatchContinuation
import com.daldario.cloud.ui.components.ChatComponent
import com.daldario.cloud.ui.components.ChatbarData
import com.daldario.cloud.ui.components.ChatbarUnitConfig
import com.daldario.cloud.ui.databinding.ChatbarViewBinding

/**
 * The chat bar of a live chat: the agent, with their image, and the transcript and end-chat
 * actions when the handler offers them. Its look is set through [ChatbarCmpAdapter]; background and
 * padding are the view's own.
 */
class ChatbarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), ChatComponent<ChatbarData>, ChatbarCmpAdapter {

    /**
     * The binding is inflated with this view as its parent, so the bar's child views live directly
     * inside this LinearLayout.
     */
    val binding = ChatbarViewBinding.inflate(LayoutInflater.from(context), this)

    override var noticeDispatcher: DispatchContinuation? = null

    override val view: View
        get() = this

    init {
        // Keeps the agent, transcript and end-chat views side by side in one row.
        orientation = HORIZONTAL
    }

    override fun update(data: ChatbarData) {
        binding.chatbarAgent.text = data.agentText
        // The agent image goes at the start of the text at its own size; a null drawable removes
        // any earlier image.
        binding.chatbarAgent.setCompoundDrawablesRelativeWithIntrinsicBounds(data.agentDrawable, null, null, null)
        // The listener below is set even while the view is hidden; with no callback the safe call
        // makes a click do nothing.
        binding.chatbarTranscript.visibility = if (data.onUserTranscript != null) View.VISIBLE else View.GONE
        binding.chatbarTranscript.setOnClickListener { data.onUserTranscript?.invoke() }
        binding.chatbarEnd.text = data.endChatText
        binding.chatbarEnd.visibility = if (data.onEndChat != null) View.VISIBLE else View.GONE
        binding.chatbarEnd.setOnClickListener { data.onEndChat?.invoke() }
    }

    override fun configAgentCmp(config: ChatbarUnitConfig) = binding.chatbarAgent.style(config)

    override fun configEndCmp(config: ChatbarUnitConfig) = binding.chatbarEnd.style(config)

    override fun setUserTranscriptImage(image: Drawable?) =
        binding.chatbarTranscript.setCompoundDrawablesRelativeWithIntrinsicBounds(image, null, null, null)

    /**
     * Forwards to LinearLayout's setGravity, which positions all the bar's children together.
     */
    override fun gravity(gravity: Int) = setGravity(gravity)

    override fun setCmpElevation(elevation: Float) {
        this.elevation = elevation
    }

    /**
     * Applies only the values the config sets. For example, a config with a null gravity leaves
     * the view's current gravity unchanged.
     */
    private fun TextView.style(config: ChatbarUnitConfig) {
        config.drawableConfig.compoundDrawablesPadding?.let { compoundDrawablePadding = it }
        config.gravity?.let { gravity = it }
    }
}
