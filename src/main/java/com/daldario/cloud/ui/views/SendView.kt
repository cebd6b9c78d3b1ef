/*
 * Horizontal input row that holds a send control (altSend, a TextView) and, when speech is
 * enabled, a StatefulSpeecherView that takes the remaining width. Every state change goes through
 * changeState, which lets onStateChange rewrite the requested InputCmpState. applyState then
 * dispatches to onIdle, onSend, onSpeech, onReadout or onNone, and those handlers set visibility,
 * clickability and selection and pass the state down to the speecher. XML attributes are read for
 * the send control at construction, and again from the kept attrs whenever enableSpeech creates
 * the speecher. A speecher added through addView is wired in onViewAdded, which wraps its click
 * listener and syncs it to the current state.
 */
package com.daldario.cloud.ui.views

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.daldario.cloud.accessibility.components.SpeecherView
import com.daldario.cloud.accessibility.voice.SpeechedTextListener
import com.daldario.cloud.core.utils.DispatchContinuation
import com.daldario.cloud.integration.core.configuration.VoiceSupport
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.components.InputCmpState
import com.daldario.cloud.ui.components.InputControllersHandler
import com.daldario.cloud.ui.components.SendUIConfig
import kotlin.properties.Delegates

/**
 * The constructor attrs are kept as a property so enableSpeech can later build the speecher from
 * the same XML.
 */
open class SendView @JvmOverloads constructor(context: Context, val attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr), InputControllersHandler {

    open var speecherView: StatefulSpeecherView? = null

    /**
     * Lazy, so the init block can configure it through applyAttributes; its visibility is then
     * driven by the state handlers.
     */
    val altSend : TextView by lazy { TextView(context) }

    /**
     * Forwards a new config to an existing speecher only when it is not equal to the old one; a
     * speecher created later receives it in initSpeecherView.
     */
    private var speecherUIConfig: SendUIConfig.SpeecherUIConfig by Delegates.observable(
        SendUIConfig.SpeecherUIConfig(
            context
        )
    ) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            speecherView?.setUIConfig(newValue)
        }
    }

    /**
     * The vetoable delegate keeps a new value only when canSupport returns true; otherwise the
     * previous value stays.
     */
    override var voiceSupport: VoiceSupport by Delegates.vetoable(VoiceSupport.None) { _, _, new ->
        canSupport(new)
    }

    /**
     * Optional hook that may replace a requested state; its return value is what gets applied.
     */
    override var onStateChange: ((state: InputCmpState) -> InputCmpState)? = null

    protected var state: InputCmpState = InputCmpState.None

    override var noticeDispatcher: DispatchContinuation? = null

    /**
     * Runs after the properties declared above it are initialized, and before isViewEnabled, which
     * is declared below it.
     */
    init {

        // Only defaults the params when none exist, so params already supplied are kept.
        if(layoutParams == null){
            layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        orientation = HORIZONTAL

        applyAttributes(attrs)
        changeState(InputCmpState.None)
    }

    /**
     * Setting false marks the row selected and true clears it; the state handlers reset selection
     * to false again.
     */
    override var isViewEnabled = isEnabled
        set(value) {
            field = value
            isSelected = !value
        }

    override fun canSupport(voiceSupport: VoiceSupport): Boolean {
        return VoiceSupport.SpeechRecognition.contains(voiceSupport)
    }

    private fun applyAttributes(attrs: AttributeSet? = null) {
        val styledAttrs = attrs?.let { context.obtainStyledAttributes(it, R.styleable.SendView, 0, 0) }
        try {
            applySendAttributes(styledAttrs)
        } catch (e: Exception) {
            Log.e("sendView", "send attributes could not be applied", e)
        } finally {
            styledAttrs?.recycle()
        }
    }

    /**
     * The same state without forceState does nothing, so handlers don't re-run on repeats. Any
     * state not listed, including None, ends in onNone.
     */
    override fun applyState(newState: InputCmpState, forceState: Boolean) {
        if (forceState || state != newState) {
            state = newState

            when (newState) {
                InputCmpState.Idle -> onIdle()
                InputCmpState.Speech -> onSpeech()
                InputCmpState.Send -> onSend()
                InputCmpState.Readout -> onReadout()
                else -> onNone()
            }
        }
    }

    /**
     * Example: if onStateChange maps Speech to Idle, changeState(Speech) runs onIdle; with no hook
     * the requested state is applied unchanged.
     */
    protected fun changeState(requestedState: InputCmpState) = applyState(onStateChange?.invoke(requestedState) ?: requestedState)

    override fun onReadoutEnd() = changeState(InputCmpState.Idle)

    protected open fun onNone() {
        visibility = View.GONE
        altSend.visibility = View.GONE
        isSelected = false
        speecherView?.applyState(InputCmpState.None)
        isClickable = false
        requestLayout()
    }

    protected open fun onIdle() {
        // Idle needs a speecher; without one the request falls back to None, which hides the row
        // and leaves state as None.
        if(speecherView == null){
            applyState(InputCmpState.None)
        }else{
            isSelected = false
            visibility = View.VISIBLE
            altSend.visibility = View.GONE
            speecherView?.applyState(InputCmpState.Idle)
            isClickable = true
            requestLayout()
        }
    }

    protected open fun onSpeech() {
    }

    protected open fun onReadout() {
    }

    /**
     * Of the handlers here, only Send makes the send control visible.
     */
    protected open fun onSend() {
        visibility = View.VISIBLE
        altSend.visibility = View.VISIBLE
        isSelected = false
        speecherView?.applyState(InputCmpState.Send)
        isClickable = true
        requestLayout()
    }

    /**
     * A sendImage replaces the text and hint with empty strings, so only the drawable shows;
     * without one the XML text stays.
     */
    override fun setUIConfig(config: SendUIConfig) {
        speecherUIConfig = config.speecherUIConfig
        altSend.contentDescription = config.sendContentDescription
        config.sendImage?.let {
            altSend.setCompoundDrawablesWithIntrinsicBounds(null, null, it, null)
            altSend.text = ""
            altSend.hint = ""
        }
    }

    protected open fun initSpeecherView(styleableAttrs: AttributeSet? = null) {
        // take the remaining width, but don't break XML attrs
        val speecherLayoutParams = LayoutParams(0,LayoutParams.WRAP_CONTENT)
        speecherLayoutParams.weight = 1.0f

        //add new view with own layout params
        speecherView = StatefulSpeecherView(context, styleableAttrs).apply {

            layoutParams = speecherLayoutParams
            // Built from this row's own attributes, so it leaves the row's id to the row.
            id = View.NO_ID

            // Reads the same SendView styleable a second time for the speecher's own drawable and
            // description; without attrs neither is set.
            val styledAttrs =
                styleableAttrs?.let { context.obtainStyledAttributes(it, R.styleable.SendView, 0, 0) }
            styledAttrs?.let {
                val micId = it.getResourceId(R.styleable.SendView_speechDrawable, R.drawable.recording_white)
                if (micId > -1) {
                    ContextCompat.getDrawable(
                        this@apply.context,
                        micId
                    )?.let { microphoneDrawable ->
                        this@apply.setImageDrawable(microphoneDrawable)
                    }
                }
                this@apply.contentDescription = it.getString(R.styleable.SendView_speech_cd)
                it.recycle()
            }
            // Runs after the XML values, so anything it sets overrides them.
            this@apply.setUIConfig(speecherUIConfig)
        }
        Log.v("autocomplete", "adding speecher view into parent")
        // addView triggers onViewAdded, which wires the click listener and applies the current
        // state.
        addView(speecherView)
    }

    override fun onViewAdded(child: View?) {
        if (child is StatefulSpeecherView) {
            Log.v("autocomplete", "onViewAdded: child is speecher view")
            prepareListeners(child)
            // Forced so the speecher is synced to the row's current state even though the row's
            // own state has not changed.
            child.applyState(state, true)
        }
    }

    /**
     * Wraps whatever click listener the speecher had, so its original behaviour runs only through
     * SpeechClickListener.
     */
    protected open fun prepareListeners(speecher: SpeecherView){
        val speecherClickListener = speecher.getOnClickListener()
        Log.v("autocomplete", "preparing send view listeners, speecher listener = $speecherClickListener")
        speecher.setOnClickListener(SpeechClickListener(speecherClickListener))
        speecher.isEnabled = true
    }

    /**
     * With null attributes nothing is styled, but the send control is still reset and added.
     */
    private fun applySendAttributes(styledAttrs: TypedArray?) {
        styledAttrs?.let {
            val sendId = it.getResourceId(R.styleable.SendView_sendDrawable, -1)
            if (sendId != -1) {//icon resource for the send button
                applyIcon(ContextCompat.getDrawable(context, sendId))
            } else {//text instead of icon
                // The text falls back from sendText to android:text and then to the send string
                // resource.
                altSend.text = altSend.resources.getString(
                    it.getResourceId(
                        R.styleable.SendView_sendText,
                        it.getResourceId(
                            R.styleable.SendView_android_text,
                            R.string.send
                        )
                    )
                )
                altSend.hint = it.getString(R.styleable.SendView_android_hint)

                val textColor = it.getColor(R.styleable.SendView_android_textColor, -1)
                if (textColor != -1) altSend.setTextColor(textColor)
                altSend.setTextSize(TypedValue.COMPLEX_UNIT_PX, it.getDimensionPixelSize(
                    R.styleable.SendView_android_textSize,
                    altSend.resources.getDimensionPixelSize(R.dimen.text_default_size)
                ).toFloat())
            }

            // The description uses send_cd, falling back to the hint.
            altSend.contentDescription =
                it.getString(R.styleable.SendView_send_cd) ?: it.getString(R.styleable.SendView_android_hint)

        }

        altSend.background = null
        altSend.setPadding(0, 0, 0, 0)
        altSend.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        altSend.visibility = View.GONE//disable inner visibility (because; this class takes care about it)
        addView(altSend)
    }

    override fun setSendClickListener(clickListener: View.OnClickListener?) {
        altSend.setOnClickListener(clickListener)
    }

    /**
     * Redirected to the send control, so a listener set on the row fires only for taps on altSend.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        setSendClickListener(l)
    }

    override fun setSpeechedTextListener(speechedTextListener: SpeechedTextListener) {
        speecherView?.registerListener(speechedTextListener)
    }

    /**
     * Unlike enableSpeech(false), this also drops the send click listener and the notice
     * dispatcher.
     */
    override fun clear() {
        speecherView?.release()
        removeView(speecherView)
        speecherView = null
        setSendClickListener(null)
        noticeDispatcher = null
    }

    override fun pause() {
        Log.v("sendView", "pause:")
        speecherView?.cancelSpeech()
        // Moves to whatever InputCmpState.getPassiveState returns for the current state, still
        // passing through the onStateChange hook.
        changeState(InputCmpState.getPassiveState(state))
    }

    override fun isSpeechEnabled(): Boolean {
        return voiceSupport.speechRecognition
    }

    /**
     * Creates the speecher only if it is absent and enable is true, and removes it only if it is
     * present and enable is false; other calls do nothing.
     */
    override fun enableSpeech(enable: Boolean) {
        if (speecherView == null && enable) {
            initSpeecherView(attrs)
        } else if(speecherView != null && !enable){
            speecherView?.release()
            Log.d("autocomplete", "removing speecher view from parent")
            removeView(speecherView)
            speecherView = null
        }
    }

    /**
     * A null drawable leaves the text setup unchanged.
     */
    private fun applyIcon(icon: Drawable?) {
        if (icon != null) {
            altSend.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null)
            altSend.compoundDrawablePadding = 0
            altSend.includeFontPadding = false
        }
    }

    //clicking behaviour change
    open inner class SpeechClickListener(
        private val innerListener: OnClickListener?
    ) :
        OnClickListener {
        /**
         * Toggles the row's selection, then runs the wrapped listener only when the speecher
         * reports selected; otherwise any running speech is cancelled.
         */
        override fun onClick(v: View) {
            val selected = isSelected
            isSelected = !selected
            Log.v("inputEvents", "onClick: selected = $selected, this@SendView.isSelected = ${this@SendView.isSelected},speecherView?.isSelected = ${speecherView?.isSelected}")
            if (speecherView?.isSelected == true) {
                innerListener?.onClick(v)
            }else{
                speecherView?.cancelSpeech()
            }
        }
    }

    /**
     * Exposes the row itself as the handler's view.
     */
    override val view: View
        get() = this
}
