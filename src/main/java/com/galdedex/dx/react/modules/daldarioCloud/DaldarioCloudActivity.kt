package com.galdedex.dx.react.modules.daldarioCloud

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.galdedex.dx.R
import com.galdedex.dx.databinding.FragmentLayoutBinding

/**
 * The chat screen: a toolbar, and the chat's fragment in chat_container. The waiting spinner shows
 * while the chat loads.
 */
class DaldarioCloudActivity : AppCompatActivity() {
    private lateinit var binding: FragmentLayoutBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = FragmentLayoutBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.chatToolbar)
        setTitle(R.string.api_chat_title)
        binding.waiting.visibility = View.VISIBLE
    }
}
