/*
 * A clickable view group with no children that works as a microphone button. It builds a
 * VoiceRecognition with a SpeechToText engine, and each click on this view starts that engine,
 * which reports back to this view. Engine callbacks are passed on to the listener given to
 * registerListener. Partial and final text is also written to an output TextView, either bound
 * directly or found by its XML id once the view is attached. release should come last, since it
 * drops the engine and the references this view holds.
 */
package com.daldario.cloud.accessibility.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.IdRes
import com.daldario.cloud.accessibility.R
import com.daldario.cloud.accessibility.voice.SpeechedTextListener
import com.daldario.cloud.accessibility.voice.VoiceRecognition
import com.daldario.cloud.accessibility.voice.engines.SpeechToText
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.searchForView

open class SpeecherView : ViewGroup, SpeechedTextListener {

    // Declared before voiceRecognition, whose click listener it keeps; declared after, its
    // initializer would drop that listener again.
    private var myClickListener: OnClickListener? = null

    /**
     * Built during construction with this view as both listener and action view, so
     * VoiceRecognition's init calls the overridden setOnClickListener before the constructor body
     * runs.
     */
    protected val voiceRecognition = VoiceRecognition.create(context) {
        speechAdminister { SpeechToText(context) }
        speechListener { this@SpeecherView }
        bindActionView { this@SpeecherView }
    }

    protected var innerListener: SpeechedTextListener? = null

    private var textView: TextView? = null

    @IdRes
    private var textId: Int = View.NO_ID

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        attrs?.let {
            val typedArray =
                context.obtainStyledAttributes(it, R.styleable.SpeecherView, 0, 0)
            try {
                // Without the attribute this stays NO_ID, and onAttachedToWindow skips the lookup.
                textId = typedArray.getResourceId(R.styleable.SpeecherView_textView, NO_ID)
            } catch (e : Exception) {
                textView = null
            } finally {
                typedArray.recycle()
            }
        }
        // Clickable so that taps reach the listener that starts recognition.
        isClickable = true
        isFocusable = false
        isFocusableInTouchMode = false
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // no child views to position
    }

    fun bindOutputView(textView: TextView) {
        this.textView = textView
    }

    open fun registerListener(listener: SpeechedTextListener?) {
        innerListener = listener
    }

    override fun onPartialResults(text: String) {
        innerListener?.onPartialResults(text)
        textView?.text = text
    }

    override fun onResults(text: String) {
        innerListener?.onResults(text)
        textView?.text = text
    }

    override fun onActive() {
        innerListener?.onActive()
    }

    override fun onPrepared() {
        innerListener?.onPrepared()
    }

    override fun onStart() {
        innerListener?.onStart()
    }

    override fun onStop() {
        innerListener?.onStop()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (textId != NO_ID) {
            // Done on attach because parent is null during construction; a match replaces any view
            // passed to bindOutputView.
            textView = searchForView(parent as ViewGroup, textId) as TextView?
        }
    }

    override fun onError(error: NRError) {
        innerListener?.onError(error)
    }

    /**
     * Afterwards, stop and cancelSpeech reach no engine, because VoiceRecognition.release nulls
     * it.
     */
    fun release() {
        isEnabled = false
        voiceRecognition.release()
        innerListener = null
        myClickListener = null
        textView = null
    }

    fun cancelSpeech() {
        voiceRecognition.speechAdminister?.cancel()
        // onCancel reaches the inner listener only from here, because this class does not override
        // onCancel for engine callbacks.
        innerListener?.onCancel()
    }

    fun stop() {
        voiceRecognition.speechAdminister?.stop()
    }

    /**
     * Recorded so that getOnClickListener can return it; passing a new listener also replaces the
     * one that starts recognition.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        super.setOnClickListener(l)
        this.myClickListener = l
    }

    fun getOnClickListener() = this.myClickListener
}
