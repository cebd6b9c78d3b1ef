/*
 * Inflates the layout through view binding and shows the spinner. On a first creation it loads the
 * chat through ChatController with a listener that hides the spinner on the "Started" state. A
 * load error returned at once and an ErrorEvent both end in showError, which hides the spinner and
 * shows a toast. On success the returned fragment is placed in chat_container.
 */
package com.galdedex.dx.react.modules.daldarioCloud

import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.daldario.cloud.core.utils.Event
import com.daldario.cloud.core.utils.EventListener
import com.daldario.cloud.integration.core.ErrorEvent
import com.daldario.cloud.integration.core.StateEvent
import com.daldario.cloud.integration.messenger.MessengerAccount
import com.daldario.cloud.ui.structure.controller.ChatController
import com.galdedex.dx.R
import com.galdedex.dx.configuration.BridgeConfig
import com.galdedex.dx.databinding.FragmentLayoutBinding

/**
 * The chat screen: a toolbar, and the chat's fragment in chat_container. The waiting spinner shows
 * while the chat loads.
 */
class DaldarioCloudActivity : AppCompatActivity() {
    /**
     * This is assigned in onCreate before any other use. Reading it earlier throws.
     */
    private lateinit var binding: FragmentLayoutBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = FragmentLayoutBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.chatToolbar)
        setTitle(R.string.api_chat_title)
        binding.waiting.visibility = View.VISIBLE
        // The chat is loaded only on a fresh creation. After a recreation the fragment manager
        // restores the chat fragment itself, and loading again would replace it.
        if (savedInstanceState == null) loadChat()
    }

    /** Asks the SDK for the messenger chat of the app's deployment and shows its screen. */
    private fun loadChat() {
        // The deployment ID is looked up for the "prod" environment.
        val account = MessengerAccount(BridgeConfig.daldarioCloudDeploymentID("prod"), BridgeConfig.daldarioCloudDomain())
        val response = ChatController.load(this, account, object : EventListener {
            override fun handleEvent(name: String, event: Event) {
                // ErrorEvent is checked first. A StateEvent with any other state leaves the
                // spinner as it is.
                if (event is ErrorEvent) showError(event.message)
                else if (event is StateEvent && event.state == "Started") binding.waiting.visibility = View.GONE
            }
        })
        // Returning here skips the fragment transaction. The description is preferred, and the
        // reason is the fallback.
        response.error?.let { return showError(it.description ?: it.reason) }
        // replace swaps out any fragment already in chat_container instead of stacking a second
        // one.
        supportFragmentManager.beginTransaction().replace(R.id.chat_container, response.fragment).commit()
    }

    private fun showError(message: String?) {
        binding.waiting.visibility = View.GONE
        // A null message is formatted as empty text in the chat_start_error string.
        Toast.makeText(this, getString(R.string.chat_start_error, message ?: ""), Toast.LENGTH_LONG).show()
    }
}
