/*
 * Tests DataManager.fetchData against a MockWebServer, with LocalHost.baseUrl pointed at the
 * server for the length of each test. fetch queues one canned response, issues the request and
 * blocks until a callback completes a future with either the parsed data or the NRError. The tests
 * check parsing into the callback's declared type and the path that reaches the server. They also
 * check how HTTP, parse and connection failures map onto NRError.
 */
package com.daldario.cloud.core

import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.data.DataManager
import com.daldario.cloud.core.utils.network.HttpRequest
import com.daldario.cloud.core.utils.network.LocalHost
import com.daldario.cloud.core.utils.network.OnDataResponse
import com.daldario.cloud.core.utils.network.Response
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Type
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DataManagerTest {
    class Greeting(val text: String? = null, val count: Int = 0)

    private val server = MockWebServer()

    @Before
    fun start() {
        server.start()
        LocalHost.baseUrl = server.url("/").toString()
    }

    @After
    fun stop() {
        // Clearing the setting keeps the base URL from leaking into other tests that share
        // LocalHost.
        LocalHost.baseUrl = null
        server.shutdown()
    }

    /** Fetches from a fixed https host; the fixed-host setting sends it to the local server. */
    private fun fetch(body: String, code: Int = 200): Any? {
        // One response is queued per fetch, and MockWebServer answers requests in queue order.
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))
        // The future is completed by whichever callback fires, so the caller casts the result to
        // the type it expects.
        val result = CompletableFuture<Any?>()
        DataManager().fetchData(HttpRequest(url = "https://api.example.test/v1/greeting?lang=en"), object : OnDataResponse<Greeting> {
            override val type: Type = Greeting::class.java
            override fun onResponse(response: Response<Greeting>) {
                result.complete(response.data)
            }

            override fun onError(error: NRError) {
                result.complete(error)
            }
        })
        // A callback that never fires fails the test with a TimeoutException after 10 seconds.
        return result.get(10, TimeUnit.SECONDS)
    }

    @Test
    fun parsesTheBodyIntoTheCallbacksType() {
        val greeting = fetch("""{"text":"hello","count":2}""") as Greeting
        assertEquals("hello", greeting.text)
        assertEquals(2, greeting.count)
        // Only the path and query reach the server, because the api.example.test host is replaced
        // by the local server.
        assertEquals("/v1/greeting?lang=en", server.takeRequest().path)
    }

    @Test
    fun errorsBecomeNRErrors() {
        val httpError = fetch("""{"error":"Conversation_not_found"}""", 404) as NRError
        assertEquals("http_error", httpError.errorCode)
        // A 404 maps to the code "http_error" with the status as a string reason. With this body,
        // isConversationError is true.
        assertEquals("404", httpError.reason)
        assertEquals(true, httpError.isConversationError())
        // A 200 response whose body is not JSON ends in parse_error instead of a response.
        assertEquals("parse_error", (fetch("not json") as NRError).errorCode)
        // With the server down, the next fetch cannot connect, even though fetch still queues a
        // response.
        server.shutdown()
        val connection = fetch("{}") as NRError
        assertEquals(true, connection.isServerConnectionNotAvailable())
    }
}
