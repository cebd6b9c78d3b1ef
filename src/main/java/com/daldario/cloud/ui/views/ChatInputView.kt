package com.daldario.cloud.ui.views

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.daldario.cloud.accessibility.voice.SpeechedTextListener
import com.daldario.cloud.core.utils.DispatchContinuation
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.integration.core.configuration.VoiceSupport
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.components.ChatComponent
import com.daldario.cloud.ui.components.InputCmpState
import com.daldario.cloud.ui.databinding.ChatInputViewBinding
import com.daldario.cloud.ui.views.autocomplete.ChatInputData

/**
 * The chat's input bar: a text field and the [SendView]. A text is sent only when it holds more
 * than blanks; onTyping hears when typing starts (true) and when the field empties (false).
 */
open class ChatInputView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), ChatComponent<ChatInputData> {

    val binding = ChatInputViewBinding.inflate(LayoutInflater.from(context), this)

    private var inputData = ChatInputData()

    var onTyping: ((Boolean) -> Unit)? = null

    /** Hears a spoken text, before it is sent (null), or the error of the recognition. */
    var onSpeech: ((NRError?) -> Unit)? = null

    /** A spoken text goes into the field and is sent; after an error the speech button is idle again. */
    private val speechListener = object : SpeechedTextListener {
        override fun onResults(text: String) {
            binding.chatInputText.setText(text)
            onSpeech?.invoke(null)
            send()
        }

        override fun onError(error: NRError) {
            binding.chatSend.applyState(idleState(), true)
            onSpeech?.invoke(error)
        }
    }

    override var noticeDispatcher: DispatchContinuation? = null

    override val view: View
        get() = this

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        binding.chatInputText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val typing = !s.isNullOrBlank()
                binding.chatSend.applyState(if (typing) InputCmpState.Send else idleState())
                if (inputData.typingMonitoringEnabled) onTyping?.invoke(typing)
            }
        })
        binding.chatSend.setSendClickListener { send() }
        update(inputData)
    }

    /** Sends the typed text through the handler's onSend, unless it is blank; then clears the field. */
    fun send() {
        val text = binding.chatInputText.text?.toString()?.trim()
        val onSend = inputData.onSend
        if (text.isNullOrEmpty() || !inputData.inputEnabled || onSend == null) return
        onSend(text)
        binding.chatInputText.setText("")
    }

    override fun update(data: ChatInputData) {
        inputData = data
        binding.chatInputText.isEnabled = data.inputEnabled
        binding.chatInputText.hint = data.inputHints.idleHint ?: context.getString(R.string.input_hint)
        val speech = data.voiceSettings?.speechEnabled == true
        binding.chatSend.voiceSupport = if (speech) VoiceSupport.SpeechRecognition else VoiceSupport.None
        binding.chatSend.enableSpeech(speech)
        binding.chatSend.setSpeechedTextListener(speechListener)
        binding.chatSend.isViewEnabled = data.inputEnabled
        binding.chatSend.applyState(
            if (binding.chatInputText.text.isNullOrBlank()) idleState() else InputCmpState.Send, true
        )
    }

    private fun idleState() = if (binding.chatSend.isSpeechEnabled()) InputCmpState.Idle else InputCmpState.None

    override fun clear() {
        binding.chatSend.clear()
        onTyping = null
        onSpeech = null
    }
}
