/*
 * Drives the app's two loopback transports over real local sockets under Robolectric. The proxy
 * test starts a JDK HttpServer as the upstream and asks NativeMediaTransport for its base URL. It
 * then sends requests that each describe a target and checks what comes back: status, headers,
 * body, the headers seen upstream, redirects, failures, a request without the token and a stalled
 * upstream. Two shorter tests step MediaTransferDeadline through fixed times and start
 * BrowserTransport from a worker thread.
 */
package com.selviza.cilltv

import android.os.Looper
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.Base64
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TransportsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The target travels in the path after the base's token: a JSON object of url, origin and ua,
     * Base64url-encoded without padding.
     */
    private fun proxied(base: String, url: String) = URL("$base/" + Base64.getUrlEncoder().withoutPadding()
        .encodeToString(JSONObject().put("url", url).put("origin", "https://tv.example").put("ua", "CillTV-test").toString().toByteArray()))
        .openConnection() as HttpURLConnection

    @Test
    fun mediaProxyRelaysTheUpstream() {
        // Byte i holds i mod 256, so a dropped, repeated or reordered chunk changes the bytes
        // compared below.
        val body = ByteArray(300_000) { it.toByte() }
        val seen = mutableMapOf<String, String?>()
        val stalled = CountDownLatch(1)
        // Port 0 takes a free port, read back below through upstream.address.
        val upstream = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/media") { ex ->
                for (name in listOf("User-Agent", "Origin", "Referer", "Sec-Fetch-Mode")) seen[name] = ex.requestHeaders.getFirst(name)
                ex.responseHeaders.add("Content-Type", "video/mp4")
                ex.sendResponseHeaders(206, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            // Length 0 makes the body chunked; after 1 000 bytes the handler holds the exchange
            // open, neither sending more nor closing, until the latch is counted down.
            createContext("/stalled") { ex ->
                ex.sendResponseHeaders(200, 0); ex.responseBody.run { write(body, 0, 1_000); flush() }
                stalled.await(30, TimeUnit.SECONDS); ex.close()
            }
            // Length -1 means no body; the relative Location must come back resolved against the
            // upstream.
            createContext("/moved") { ex -> ex.responseHeaders.add("Location", "/media"); ex.sendResponseHeaders(301, -1); ex.close() }
            start()
        }
        val origin = "http://127.0.0.1:${upstream.address.port}"
        val base = NativeMediaTransport.start(app)
        // The path of the base is a 36-character token of hex digits and dashes, which every
        // proxied request carries as its first segment.
        assertTrue(base, Regex("http://127\\.0\\.0\\.1:\\d+/[0-9a-f-]{36}").matches(base))

        proxied(base, "$origin/media").run {
            assertEquals(206, responseCode)
            assertEquals("video/mp4", contentType)
            // The upstream sent a fixed Content-Length, yet the proxy answers in chunks.
            assertEquals("chunked", getHeaderField("Transfer-Encoding"))
            assertArrayEquals(body, inputStream.readBytes())
        }
        // User-Agent comes from ua, Origin from origin, and Referer is the origin with a slash
        // added.
        assertEquals(mapOf("User-Agent" to "CillTV-test", "Origin" to "https://tv.example",
            "Referer" to "https://tv.example/", "Sec-Fetch-Mode" to "cors"), seen)

        proxied(base, "$origin/moved").run {
            // Set before responseCode sends the request, so the 302 is seen here rather than
            // followed.
            instanceFollowRedirects = false
            // The upstream's 301 comes back as 302, with an absolute Location.
            assertEquals(302, responseCode)
            assertEquals("$origin/media", getHeaderField("Location"))
        }
        // With nothing listening on loopback port 9, the failed upstream connect shows as 502.
        assertEquals(502, proxied(base, "http://127.0.0.1:9/media").responseCode)

        // Without the token the request is dropped unanswered.
        Socket("127.0.0.1", URL(base).port).use { socket ->
            socket.getOutputStream().write("GET /other/x HTTP/1.1\r\nHost: x\r\n\r\n".toByteArray())
            assertEquals(-1, socket.getInputStream().read())
        }

        // An upstream that stops sending is given up 10 s after its last read: the body ends truncated.
        val received = ByteArrayOutputStream()
        val relay = proxied(base, "$origin/stalled").inputStream
        // The copy runs on its own thread because it blocks while the upstream stalls; runCatching
        // records the broken relay as a failed Result.
        val copy = FutureTask { runCatching { relay.copyTo(received) } }.also { Thread(it).start() }
        waitUntil { received.size() == 1_000 }
        // Moves the main looper's clock on by the 10 s idle limit, so a limit timed on that clock
        // falls due without 10 s of real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        waitUntil(15) { copy.isDone }
        assertTrue(copy.get().isFailure)
        // The latch is still up and the handler is still blocked, so the relay ended because the
        // proxy gave up, not because the upstream closed.
        assertEquals(1L, stalled.count)
        stalled.countDown()
        upstream.stop(0)
    }

    @Test
    fun transferDeadlineWantsProgress() {
        // Created at 1 000; the asserts trace an idle limit of 10 000 after the last receipt, plus
        // a bound on the whole transfer.
        val deadline = MediaTransferDeadline(1_000)
        assertFalse(deadline.expired(10_999))
        // 1 000 + 10 000 = 11 000: before any receipt, the limit counts from creation.
        assertTrue(deadline.expired(11_000))
        deadline.received(10_000)
        // A receipt at 10 000 moves the limit to 20 000.
        assertFalse(deadline.expired(19_999))
        // Receipts at 20 000, 29 000, 38 000, 47 000 and 56 000 keep every gap under 10 000.
        for (t in 20_000L..60_000L step 9_000) deadline.received(t)
        assertFalse(deadline.expired(60_999))
        // It still expires at 61 000, only 5 000 after the last receipt but 60 000 after creation.
        assertTrue(deadline.expired(61_000))
    }

    @Test
    fun browserTransportOpensOneLoopbackPort() {
        // start waits for the main thread to make the WebView, so it is called from another.
        val first = FutureTask { BrowserTransport.start(app) }.also { Thread(it).start() }
        // waitUntil pumps the main looper, where the WebView is made, until start returns on the
        // worker.
        waitUntil { first.isDone }
        val port = first.get()
        // A second start, made on the test thread, returns the first port rather than opening
        // another.
        assertEquals(port, BrowserTransport.start(app))
        Socket("127.0.0.1", port).close()
        // web is private, so it is read from the BrowserTransport object by reflection.
        val web = BrowserTransport::class.java.getDeclaredField("web").apply { isAccessible = true }.get(BrowserTransport) as WebView
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.mediaPlaybackRequiresUserGesture)
        assertTrue(web.settings.userAgentString.endsWith("Chrome/140 Safari/537.36"))
    }
}
