/*
 * Holds two small Robolectric test classes. CapsTest registers one HEVC decoder at 3840x2160 and a
 * 3840x2160 display mode, then reads Caps.json's hevc, uhd and av1 flags. ImagesTest serves a PNG
 * from a loopback HttpServer and drives Images.load through one ImageView. It checks memory
 * caching, downsampling, the callback result, and dropping a load once the view is rebound.
 */
package com.selviza.cilltv

import android.graphics.drawable.BitmapDrawable
import android.media.MediaFormat
import android.os.Looper
import android.view.Display
import android.widget.ImageView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class CapsTest {
    @Test
    fun reportsTheDecodersAndTheDisplay() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.hevc.decoder")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat("video/hevc", 3840, 2160)).setColorFormats(intArrayOf(0x7f420888)).build()).build())
        // Mode id 1 at 3840x2160 and 60 Hz on the default display is what makes uhd true.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, Display.Mode(1, 3840, 2160, 60f))
        val caps = JSONObject(Caps.json(RuntimeEnvironment.getApplication()))
        assertTrue(caps.getBoolean("hevc"))
        assertTrue(caps.getBoolean("uhd"))
        // No AV1 decoder is registered, so av1 is false.
        assertFalse(caps.getBoolean("av1"))
    }
}

@RunWith(RobolectricTestRunner::class)
class ImagesTest {
    @Test
    fun loadsArtCachedAndDownsampledIntoTheViewStillBoundToIt() {
        // The path is relative to the working directory the tests run from.
        val art = File("stubs/nodeapp/build/art/harbour-backdrop.png").readBytes()
        // Counts every request, 404s included, to prove which loads reached the server.
        val hits = AtomicInteger()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                hits.incrementAndGet()
                if (ex.requestURI.path.endsWith(".png")) { ex.sendResponseHeaders(200, art.size.toLong()); ex.responseBody.use { it.write(art) } }
                else { ex.sendResponseHeaders(404, -1); ex.close() }
            }
            start()
        }
        val base = "http://127.0.0.1:${server.address.port}"
        val view = ImageView(RuntimeEnvironment.getApplication())
        // Starts a load and waits for its callback, returning whether it succeeded.
        fun load(url: String?, width: Int): Boolean {
            var result: Boolean? = null
            Images.load(url, view, width) { result = it }
            waitUntil { result != null }
            return result!!
        }

        assertTrue(load("$base/a.png", 100))
        // A requested width of 100 yields a 160-px-wide bitmap, so the decoded width is not the
        // requested one.
        assertEquals(160, (view.drawable as BitmapDrawable).bitmap.width)
        assertTrue(load("$base/a.png", 100))
        // The second load of the same URL is served without a new request.
        assertEquals(1, hits.get())
        // A larger requested width gives a wider bitmap: 320.
        assertTrue(load("$base/b.png", 320))
        assertEquals(320, (view.drawable as BitmapDrawable).bitmap.width)

        var late = false
        Images.load("$base/c.png", view, 100) { late = true }
        // Rebinding the view to null supersedes the pending c.png load.
        Images.load(null, view, 100)
        // c.png's request still reaches the server; the idling below gives any late callback time
        // to arrive.
        waitUntil { hits.get() == 3 }
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); Thread.sleep(20) }
        // The superseded load never calls back and leaves the view empty.
        assertFalse(late)
        assertNull(view.drawable)

        // A 404 reports failure through the callback instead of throwing.
        assertFalse(load("$base/missing", 100))
        server.stop(0)
    }
}
