/*
 * Loads remote images into ImageViews off the main thread, backed by a memory cache. load tags the
 * view with its URL, shows cached bitmaps at once, and otherwise fetches on one of four threads,
 * caches the result and posts it back. The tag check drops results for views that were rebound in
 * the meantime, and onDone reports whether a bitmap was shown.
 */
package com.selviza.cilltv

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

object Images {
    private val pool = Executors.newFixedThreadPool(4)
    private val main = Handler(Looper.getMainLooper())
    /**
     * The limit is 48 MiB of bitmap bytes, not a number of entries.
     */
    private val cache = object : LruCache<String, Bitmap>(48 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    fun load(url: String?, view: ImageView, maxWidth: Int, onDone: ((Boolean) -> Unit)? = null) {
        // The tag is set before any early return so that pending fetches for an earlier URL see
        // the mismatch.
        view.tag = url
        if (url == null) { view.setImageDrawable(null); onDone?.invoke(false); return }
        cache[url]?.let { view.setImageBitmap(it); onDone?.invoke(true); return }
        // Clears the old picture so a reused view does not show it while loading.
        view.setImageDrawable(null)
        pool.execute {
            var bitmap: Bitmap? = null
            // Any network or decode error gives null; failures are not cached, so the next load
            // tries again.
            try { bitmap = fetch(url, maxWidth) } catch (_: Exception) {}
            if (bitmap != null) cache.put(url, bitmap)
            val final = bitmap
            main.post {
                // The view may have been rebound to another URL meanwhile.
                if (view.tag == url) { view.setImageBitmap(final); onDone?.invoke(final != null) }
            }
        }
    }

    private fun fetch(url: String, maxWidth: Int): Bitmap? {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000; conn.readTimeout = 15_000
        val bytes = try { conn.inputStream.use { it.readBytes() } } finally { conn.disconnect() }
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This bounds-only pass fills outWidth without allocating pixels.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        // Largest power-of-two downsampling that keeps the width at or above maxWidth.
        var sample = 1
        // With outWidth 2000 and maxWidth 400, 1000 and 500 pass and 250 does not, so sample is 4
        // and the decoded width is 500.
        while (opts.outWidth / (sample * 2) >= maxWidth) sample *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample })
    }
}
