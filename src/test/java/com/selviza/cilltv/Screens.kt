package com.selviza.cilltv

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.webkit.WebView
import android.widget.ImageView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * Not part of the test suite: starts each screen as Android starts it, lets it run against the
 * local server until it shows its content, and saves what it shows as PNGs under target/screens.
 * Run with `mvn -B test -Dtest=Screens`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class Screens {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())

    private fun save(activity: Activity, name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun home() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setClass(app, HomeActivity::class.java)
        val activity = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        val root = activity.window.decorView
        // The backdrop is the first image; the hero logo and the cards' art follow it.
        waitUntil(60) { find(root, ImageView::class.java).let { it[0].drawable != null && it.count { v -> v.drawable != null } >= 4 } }
        repeat(10) { looper.idleFor(Duration.ofMillis(100)) }
        save(activity, "home")
    }

    @Test
    fun main() {
        ShadowChoreographer.setPaused(true)
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        repeat(20) { looper.idleFor(Duration.ofMillis(100)) }
        save(activity, "main-intro")
        // The host has no WebView renderer: the page counts as loaded once the app has asked for it.
        val web = find(activity.window.decorView, WebView::class.java).single()
        waitUntil(60) { shadowOf(web).lastLoadedUrl != null }
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        repeat(30) { looper.idleFor(Duration.ofMillis(100)) }
        save(activity, "main")
    }
}
