package com.daldario.cloud.ui.views.autocomplete

import android.content.Context
import android.text.Editable
import android.text.Spannable
import android.util.AttributeSet
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Filter
import com.daldario.cloud.core.utils.network.Response
import com.daldario.cloud.ui.structure.providers.AutocompleteProvider
import com.daldario.cloud.ui.views.ChatInputView

/**
 * The input bar with suggestions: while autocomplete is set and enabled, each typed text is
 * completed by the [AutocompleteProvider] in a dropdown below the field; choosing a suggestion
 * tells the [AutocompleteListener], as does an error of fetching them. The upload button shows while
 * the chat's data enables uploads and the config shows it; a tap on it goes to [onUpload].
 */
class ChatAutocompleteView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ChatInputView(context, attrs), ChatInputViewProvider {

    // A getter, as ChatInputView's init updates the bar before the fields here are set.
    private val input get() = binding.chatInputText as AutoCompleteTextView
    private var listener: AutocompleteListener? = null
    private var autocomplete: AutocompleteProvider? = null
    private var autocompleteEnabled = true
    var uiConfig: AutocompleteViewUIConfig? = null
        private set

    val text: Editable? get() = input.text
    val isPopupShowing: Boolean get() = input.isPopupShowing

    var onUpload: (() -> Unit)? = null

    /** Takes the focus, so that a text set next drops its suggestions down. */
    val focused: Boolean get() = input.requestFocus()

    init {
        input.setOnItemClickListener { parent, _, position, _ ->
            (parent.getItemAtPosition(position) as? Spannable)?.let { listener?.onSelection(it) }
        }
        binding.chatUpload.setOnClickListener { onUpload?.invoke() }
    }

    fun setListener(listener: AutocompleteListener?) {
        this.listener = listener
    }

    fun setUiConfig(uiConfig: AutocompleteViewUIConfig) {
        this.uiConfig = uiConfig
    }

    /** The upload button's image and the send button's look. */
    override fun setUiConfig(uiConfig: ChatInputUIConfig) {
        this.uiConfig = uiConfig
        binding.chatUpload.setImageDrawable(uiConfig.uploadImage)
        uiConfig.sendUIConfig?.let { binding.chatSend.setUIConfig(it) }
    }

    override fun update(data: ChatInputData) {
        super.update(data)
        data.autocomplete?.let { setAutocomplete(it) }
        setAutocompleteEnabled(data.autocompleteEnabled)
        val upload = data.uploadEnabled && (uiConfig as? ChatAutocompleteUIConfig)?.showUpload == true
        binding.chatUpload.visibility = if (upload) VISIBLE else GONE
    }

    fun setAutocomplete(provider: AutocompleteProvider) {
        autocomplete = provider
        input.setAdapter(Suggestions())
    }

    fun setAutocompleteEnabled(enabled: Boolean) {
        autocompleteEnabled = enabled
        if (!enabled) input.dismissDropDown()
    }

    /** Sets the text and completes it. */
    fun setText(text: CharSequence) = input.setText(text)

    /** Sets the text without completing it. */
    fun setTextOnly(text: CharSequence) = input.setText(text, false)

    fun dismissDropdown() = input.dismissDropDown()

    override fun clear() {
        super.clear()
        input.setAdapter(null as ArrayAdapter<Spannable>?)
        autocomplete = null
        listener = null
        onUpload = null
    }

    /** The provider's suggestions for the typed text, fetched on the filter's thread. */
    private inner class Suggestions : ArrayAdapter<Spannable>(context, android.R.layout.simple_dropdown_item_1line) {
        private val filter = object : Filter() {
            override fun performFiltering(typed: CharSequence?) = FilterResults().apply {
                val response = typed?.takeIf { autocompleteEnabled }?.let { autocomplete?.suggest(it.toString()) }
                values = response
                count = response?.data?.size ?: 0
            }

            @Suppress("UNCHECKED_CAST")
            override fun publishResults(typed: CharSequence?, results: FilterResults?) {
                val response = results?.values as? Response<List<Spannable>>
                response?.error?.let { listener?.onError(it) }
                clear()
                addAll(response?.data.orEmpty())
                notifyDataSetChanged()
            }
        }

        override fun getFilter(): Filter = filter
    }
}
