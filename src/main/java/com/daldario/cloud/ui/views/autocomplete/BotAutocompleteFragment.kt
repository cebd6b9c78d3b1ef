/*
 * Hosts an autocomplete text input backed by a bot conversation, and keeps its text and dropdown
 * state in the activity-scoped view model across pause, resume and recreation. On activity
 * creation it either reuses an already active BotChat or registers internalListener and prepares a
 * new one. That listener creates the chat when the settings are enabled, and on session creation
 * stores the id and calls onConversationReady, which installs the suggestion provider and, on a
 * fresh start, enters the opening query. Selecting an article dispatches a Selection that carries
 * getArticle, so observers fetch the article through the same chat, while errors go to the view
 * model's single-event live data.
 */
package com.daldario.cloud.ui.views.autocomplete

import android.content.res.Configuration
import android.os.Bundle
import android.text.Spannable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.isPortraitMode
import com.daldario.cloud.core.utils.network.Response
import com.daldario.cloud.core.utils.runMain
import com.daldario.cloud.integration.bot.BotAccount
import com.daldario.cloud.integration.bot.BotChat
import com.daldario.cloud.integration.bot.BotChatListener
import com.daldario.cloud.integration.bot.models.ArticleRequest
import com.daldario.cloud.integration.bot.models.OnStatementResponse
import com.daldario.cloud.integration.bot.models.StatementResponse
import com.daldario.cloud.integration.core.configuration.ChatSettings
import com.daldario.cloud.ui.databinding.BotCompleteViewBinding
import com.daldario.cloud.ui.fragments.BoundFragment
import com.daldario.cloud.ui.structure.elements.Article
import com.daldario.cloud.ui.structure.providers.AutocompleteBot
import com.daldario.cloud.ui.structure.providers.AutocompleteProvider
import com.daldario.cloud.ui.structure.providers.SpannedArticle

class BotAutocompleteFragment : BoundFragment<BotCompleteViewBinding>() {
    /**
     * Scoped to the activity, so the view model, its BotChat and its saved Bundle outlive
     * recreation of this fragment; activity!! throws if this is first read before the fragment is
     * attached.
     */
    private val botViewModel by lazy {
        ViewModelProviders.of(activity!!).get(BotCompletionViewModel::class.java)
    }
    /**
     * Recomputed at each restore; it decides whether the dropdown state gets recorded on save.
     */
    private var isPortraitMode = true

    companion object {
        private const val TAG = "BotAutocompleteFragment"
    }

    private val botChat: BotChat get() = botViewModel.botChat

    /**
     * State goes into the view model's Bundle, not outState, because the input's own saving is
     * disabled. Once the fragment's state is saved, isStateSaved skips the write, so a later call
     * cannot overwrite it. The dropdown flag is only written in portrait, so in landscape the
     * previous flag stays.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (botViewModel.savedState == null) {
            botViewModel.savedState = Bundle()
        }
        botViewModel.savedState?.run {
            if (!isStateSaved) {
                val input = binding.completionInput
                Log.d("autocomplete", "frag onSaveInstanceState: saving state: popup showing? ${input.isPopupShowing}, isPortraitMode = $isPortraitMode")
                putCharSequence("textState", input.text.toString())
                if (isPortraitMode) putBoolean("dropdownState", input.isPopupShowing)
            }
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Runs from the framework and from onResume with null, and reads only the view model's Bundle,
     * so a null argument still restores. Example: saved text "abc" with the dropdown open in
     * portrait puts the text into the focused input with setText; otherwise setTextOnly is used.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        isPortraitMode = isPortraitMode(context)
        Log.d("autocomplete", "frag onViewStateRestored: isPortraitMode = $isPortraitMode")
        super.onViewStateRestored(savedInstanceState)
        val isPortrait = isPortraitMode(context)
        binding.completionInput.setAutocompleteEnabled(isPortrait)
        botViewModel.savedState?.run {
            // A missing key, for example when state was only ever saved in landscape, counts as an
            // open dropdown.
            val showDropdown = if (containsKey("dropdownState")) getBoolean("dropdownState") else true
            Log.v("autocomplete", "frag onViewStateRestored: showDropdown = $showDropdown")
            val savedText = getCharSequence("textState") ?: ""
            if (isPortrait && showDropdown) {
                binding.completionInput.apply {
                    focused
                    setText(savedText)
                }
            } else {
                binding.completionInput.setTextOnly(savedText)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        Log.d("autocomplete", "frag onConfigurationChanged")
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Saves into the view model on every pause, passing a throwaway Bundle since only the view
     * model copy is read back. The dropdown is dismissed after saving, so the recorded popup state
     * is the one from before dismissal.
     */
    override fun onPause() {
        Log.v("autocomplete", "frag onPause: ")
        onSaveInstanceState(Bundle())
        super.onPause()
        binding.completionInput.dismissDropdown()
    }

    override fun onResume() {
        super.onResume()
        // Restores on each resume, because onPause saved the state and dismissed the dropdown.
        onViewStateRestored(null)
    }

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): BotCompleteViewBinding {
        return BotCompleteViewBinding.inflate(inflater, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.v(TAG, "onViewCreated:")
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        binding.completionInput.apply {
            setListener(object : AutocompleteListener {
                override fun onSelection(selected: Spannable) {
                    with (selected) {
                        // Only SpannedArticle selections are dispatched; any other Spannable is
                        // ignored. The Selection holds a reference to getArticle, so the receiver
                        // fetches the content when it needs it.
                        when (this) {
                            is SpannedArticle -> {
                                botViewModel.apply {
                                    dispatchSelection(Selection(articleId, this@with, this@BotAutocompleteFragment::getArticle))
                                }
                            }
                        }
                    }
                }

                override fun onError(error: NRError) {
                    botViewModel.dispatchError(error)
                }
            })
            // The view's own state saving is turned off; its text is restored from the view
            // model's Bundle instead.
            isSaveEnabled = false
            // Suggestions are enabled only in portrait.
            setAutocompleteEnabled(isPortraitMode(context))
        }

        // Observes Autocomplete UI config changes
        botViewModel.autocompleteUIConfig.observe(this, configObserver)
        // Restores explicitly on recreation; the framework also calls onViewStateRestored, so the
        // restore can run more than once.
        if (savedInstanceState != null) {
            onViewStateRestored(savedInstanceState)
        }
    }
    /**
     * Null configs are ignored. The observer is registered with the fragment as lifecycle owner
     * and removed in onDestroy.
     */
    private val configObserver = Observer<AutocompleteViewUIConfig> {
        it?.run {
            binding.completionInput.setUiConfig(this)
        }
    }

    override fun onDestroy() {
        botViewModel.autocompleteUIConfig.removeObserver(configObserver)
        super.onDestroy()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // takeIf yields null for an active chat, so the elvis branch runs with the existing
        // account. Otherwise a new conversation is started.
        botChat.takeIf { !it.isActive() }?.run {
            Log.i(TAG, "onActivityCreated: need to create conversation")
            createConversation(this)
        } ?: run {
            Log.i(TAG, "onActivityCreated: conversation already ready")
            onConversationReady(botChat.account)
        }
    }

    private fun createConversation(botChat: BotChat) {
        with (botChat) {
            // The listener is set before prepare, so callbacks that follow prepare reach
            // internalListener.
            chatListener = internalListener
            prepare(BotAccount(""))
        }
    }

    /** The callback used to notify that the conversation is active and ready */
    private fun onConversationReady(account: BotAccount) {
        // Reached on the main thread, either directly from onActivityCreated or through runMain
        // from onSessionCreated.
        Log.v(TAG, "onConversationReady: ${Thread.currentThread().name}")
        val autocomplete = AutocompleteProvider(
            source = AutocompleteBot(account)
        )

        binding.completionInput.setAutocomplete(autocomplete)
        // Only a fresh start (no saved state) gets the opening query
        if (botViewModel.savedState == null) {
            binding.completionInput.apply {
                focused
                setText(botViewModel.openingQuery)
            }
        }
    }

    override fun onDestroyView() {
        binding.completionInput.clear()
        super.onDestroyView()
    }

    /**
     * An error already in the response takes priority; otherwise null data becomes an "Empty
     * response" error. For example, data null and error null gives ArticleResult(null,
     * NRError("Empty response", ...)). Otherwise an Article is built, with missing fields as empty
     * strings. Without onReady the request is still posted but the result is dropped.
     */
    fun getArticle(articleId: String, onReady: ((ArticleResult) -> Unit)? = null) {
        botChat.postRequest(ArticleRequest(articleId), object : OnStatementResponse {
            override fun onResponse(response: Response<StatementResponse>) {
                var error: NRError? = response.error
                if (error == null) {
                    error = if (response.data == null) {
                        NRError("Empty response", "failed fetching article: $articleId")
                    } else null
                }
                val article = response.takeIf { error == null }
                        ?.run {
                            Article(
                                articleId = data?.articleId ?: "",
                                title = data?.articleMeta?.transformedTitle ?: "",
                                content = data?.text ?: ""
                            )
                        }
                onReady?.invoke(ArticleResult(article, error))
            }

            override fun onError(error: NRError) {
                onReady?.invoke(ArticleResult(null, error))
            }
        })
    }

    /**
     * Lazy, so every createConversation call installs the same listener instance.
     */
    private val internalListener: BotChatListener by lazy {
        object : BotChatListener {
            override fun onSessionCreated(sessionId: String?) {
                // A null id is stored as an empty string, and that stored value is what gets
                // dispatched.
                botChat.account.info.id = sessionId ?: ""
                Log.d(TAG, "conversationIdUpdated: new conversation was created $sessionId")
                // Switches to the main thread because live data and the binding are touched.
                runMain {
                    botViewModel.dispatchConversationId(botChat.account.info.id)
                    onConversationReady(botChat.account)
                }
            }

            override fun onConfiguration(settings: ChatSettings) {
                // Only enabled == true creates the chat; false or null reports a
                // configuration_error. The elvis branch runs only when takeIf yields null, because
                // apply returns the non-null settings.
                settings
                        .takeIf { it.enabled == true }
                        ?.apply {
                            botChat.create()
                        } ?: run {
                    onError(NRError("configuration_error", "ServiceDisabled", "Chat is disabled"))
                }
            }

            override fun onError(error: NRError) {
                Log.e(TAG, "createConversation: Failed to create conversation, $error")
                // The view model's live data is set on the main thread.
                runMain { botViewModel.dispatchError(error) }
            }
        }
    }
}
