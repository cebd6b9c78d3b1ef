package com.daldario.cloud.ui.bot

import android.os.Handler
import android.os.Looper
import com.daldario.cloud.core.utils.EventListener
import com.daldario.cloud.core.utils.network.Response
import com.daldario.cloud.integration.bot.models.OnStatementResponse
import com.daldario.cloud.integration.bot.models.StatementResponse
import com.daldario.cloud.integration.core.MessageEvent
import com.daldario.cloud.integration.core.configuration.FeedbackFtr

/**
 * The bot chat's feedback bookkeeping: the feedback given per article, and the timed feedback
 * prompt, asked for [FeedbackFtr.timeout] seconds after an answer when nothing else was posted
 * and passed to [listener] as a "message".
 */
class FeedbackHandler {
    var requestFeedbackResponse: ((OnStatementResponse) -> Unit)? = null
    var listener: EventListener? = null
    var feedbackConfig = FeedbackFtr()

    private val registered = mutableMapOf<String, String>()
    private val timer = Handler(Looper.getMainLooper())
    private val requestPrompt = Runnable {
        requestFeedbackResponse?.invoke(object : OnStatementResponse {
            override fun onResponse(response: Response<StatementResponse>) {
                response.data?.takeIf { response.error == null && !it.isEmpty() }
                    ?.let { listener?.handleEvent("message", MessageEvent(it)) }
            }
        })
    }

    /** An answer starts the wait for the timed prompt; a prompt itself starts none. */
    fun onResponse(response: StatementResponse) {
        cancel()
        if (feedbackConfig.isTimedFeedbackEnabled == true && response.responseType != StatementResponse.FeedbackResponse) {
            timer.postDelayed(requestPrompt, (feedbackConfig.timeout ?: FeedbackFtr.DefaultFeedbackTimeout) * 1000L)
        }
    }

    fun cancel() = timer.removeCallbacks(requestPrompt)

    fun destruct() {
        cancel()
        listener = null
        requestFeedbackResponse = null
    }

    fun registerFeedback(articleId: String, feedbackType: String) {
        registered[articleId] = feedbackType
    }

    fun getRegisteredFeedback(articleId: String): String? = registered[articleId]
}
