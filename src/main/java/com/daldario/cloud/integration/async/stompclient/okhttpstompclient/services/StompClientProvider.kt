/*
 * Contract for a STOMP client: check the connection, send text or a raw frame, subscribe or
 * unsubscribe by destination with an optional id, and disconnect with a code.
 */
package com.daldario.cloud.integration.async.stompclient.okhttpstompclient.services

import com.daldario.cloud.integration.async.stompclient.okhttpstompclient.model.Frame

interface StompClientProvider {
    fun isConnected(): Boolean
    fun sendMessage(destination:String, body:String)
    fun sendFrame(frame: Frame)
    fun subscribe(destination:String, id: String? = null)
    fun disconnect(statusCode: Int, reason: String? = null)
    fun unSubscribe(destination:String, id:String? = null)
}
