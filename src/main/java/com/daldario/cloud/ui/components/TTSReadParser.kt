package com.daldario.cloud.ui.components

import android.util.Log
import com.daldario.cloud.accessibility.voice.engines.textToSpeech.AsyncParser
import com.daldario.cloud.core.model.Parser
import com.daldario.cloud.core.utils.IOScope
import com.daldario.cloud.core.utils.SystemUtil
import com.daldario.cloud.ui.bot.ReadoutMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/*
* A Class to parse and optionally modify the parsed readout text
* */
public class TTSReadParser : AsyncParser {

    /**
     * provide a function to prepare [ReadoutMessage]
     * from any data to [ReadoutMessage]
     * */
    public var parser: Parser<Any, ReadoutMessage>? = null

    /**
     * provide a function to intercept [ReadoutMessage.toReadout]
     * to modify a TTS message before reading out
     * modified text should be execute the callback exactly once within 20 seconds(default)
     * */
    public var readAlter: ((ReadRequest, (ReadRequest) -> Unit) -> Unit)? = null

    /***
     * in case readAlter's callback never called, waiting time before reading to avoid infinitely waiting
     * @default 20_000
     */
    private var alterWaitTimeout = TTSCmp.AlterWaitTimeout

    // a Coroutine Scope to launch and run the [readAlter] if available
    private var coroutineScope: CoroutineScope = IOScope()

    /**
     * holds id of last  [ReadRequest], only valid callback id will call the parse callback
     * */
    private var lastId: String = ""

    /**
     * A blank id never matches, so clearing lastId disables any pending callback or timeout read.
     */
    private infix fun String.isSame(id: String) = this.isNotBlank() && this == id

    override fun parse(data: Any, callback: (String) -> Unit) {

        // When parser is null or returns null, callback is never called.
        parser?.parse(data)?.let {

            Log.v("ttsCmp", "parse: readAlter = $readAlter, parsedText = $it")

            // Any earlier alter job is cancelled and its id cleared first, so only the latest
            // message can be read.
            cancelJob()
            readAlter?.let { alterFun ->

                if (!it.isEmpty()) {

                    lastId = SystemUtil.syncedCurrentTimeMillis().toString()

                    Log.d("ttsCmp", "parse:launch: invoking alter provider with ReadRequest id = $lastId")

                    coroutineScope.launch {

                        val request = ReadRequest(it, lastId)
                        // Only a callback carrying the current id reads; a late or repeated one
                        // finds lastId cleared and is ignored.
                        alterFun(request) { alteredRequest ->
                            if (lastId isSame alteredRequest.readReqId) {
                                lastId = ""
                                callback(alteredRequest.readoutMessage.toReadout())
                            }
                            // Cancelling ends the wait below, so the text is not read a second
                            // time.
                            this@launch.cancel()
                        }

                        // watch for callback if not coming,
                        // read and clean work
                        delay(alterWaitTimeout)
                        Log.d("ttsCmp", "callback wasn't called, reading text as is")
                        // After 20 seconds without the callback, the unaltered message is read
                        // instead.
                        if (lastId isSame request.readReqId) {
                            lastId = ""
                            callback(
                                it.toReadout()
                            )
                        }
                    }
                    // Skips the immediate read; reading happens later in the coroutine.
                    return
                }
            }
            // Reached when readAlter is unset or the message is empty.
            callback(it.toReadout())
        }

    }

    private fun cancelJob() {
        coroutineScope.coroutineContext.cancelChildren()
        lastId = ""
    }

    public fun cancel() {
        cancelJob()
    }

    public fun release() {
        // Cancels the scope itself, so jobs launched by later parse calls never run.
        coroutineScope.cancel()
    }


}
