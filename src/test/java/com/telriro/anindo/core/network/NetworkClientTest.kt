/*
 * Tests NetworkClient against a local HttpServer that echoes the request URI with its Referer,
 * Cache-Control and the start of its User-Agent, so the headers NetworkClient sends can be read
 * from the response body. The host override is a shared app setting, so it is cleared after each
 * test before the server stops.
 */
package com.telriro.anindo.core.network

import com.sun.net.httpserver.HttpServer
import com.telriro.anindo.AnindoApp
import java.io.IOException
import java.net.InetSocketAddress
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkClientTest {
    private val segment = ByteArray(256) { it.toByte() }

    // Answers with the path and the headers it was sent; /missing answers 404.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val h = exchange.requestHeaders
            // take(11) keeps Mozilla/5.0 and drops the rest of the agent; an absent Referer or
            // Cache-Control prints as null.
            val body = "${exchange.requestURI} ${h.getFirst("Referer")} ${h.getFirst("Cache-Control")} ${h.getFirst("User-Agent").take(11)}".toByteArray()
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/missing") 404 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        // A binary media segment in an HLS folder.
        createContext("/hls/") { exchange ->
            exchange.sendResponseHeaders(200, segment.size.toLong())
            exchange.responseBody.use { it.write(segment) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val settings = AnindoApp.getInstance().settingsManager

    @After fun stop() {
        settings.setHostOverride("")
        server.stop(0)
    }

    @Test fun getSendsRefererHeadersAndBrowserAgentAndThrowsOnHttpError() {
        assertEquals("/page?q=1 https://site.example/ no-cache Mozilla/5.0",
            NetworkClient.get("$base/page?q=1", "https://site.example/", headers = mapOf("Cache-Control" to "no-cache")))
        // A 404 is thrown as IOException rather than returned as a body.
        assertThrows(IOException::class.java) { NetworkClient.get("$base/missing") }
    }

    @Test fun aSegmentUnderAnHlsFolderComesThroughByteForByte() {
        // Uses the shared OkHttp client directly, and the 256 binary bytes must arrive unchanged.
        val bytes = NetworkClient.client.newCall(Request.Builder().url("$base/hls/seg0.ts").build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(segment, bytes)
    }

    @Test fun theHostOverrideSendsEveryOtherHostUnderItsOwnName() {
        settings.setHostOverride("$base/")
        // Another host's URL goes to the override server with that host as the first path segment,
        // its path and query kept.
        assertEquals("/updates.example/anindo/version.json?t=1 null null Mozilla/5.0", NetworkClient.get("https://updates.example/anindo/version.json?t=1"))
        // A URL already at the override's server is left as it is.
        assertEquals("/page null null Mozilla/5.0", NetworkClient.get("$base/page"))
    }
}
