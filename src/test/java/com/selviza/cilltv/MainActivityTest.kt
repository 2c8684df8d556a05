/*
 * Drives MainActivity, the WebView host, under Robolectric. launch builds the activity with an
 * optional path extra and waits until the WebView has been asked to load a URL. The host has no
 * renderer, so pageLoads stands in for onPageFinished, and call invokes the page bridge by
 * reflection. Results the page would see are read from the last evaluated script, and saved
 * playback positions from the native-progress journal. Playback needs real time as well as looper
 * time, so elapse and runUntilScript sleep while they idle.
 */
package com.selviza.cilltv

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import androidx.media3.ui.PlayerView
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * Each launch replaces the controller, so the activity, web and playerView getters always
     * refer to the newest activity.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * single() fails if the tree holds no WebView or more than one.
     */
    private val web get() = find(activity.window.decorView, WebView::class.java).single()
    private val playerView get() = find(activity.window.decorView, PlayerView::class.java).single()

    @Before
    fun start() {
        // The intro's frames come only as a test advances the clock, which moves past the frame
        // times that earlier tests left on this thread's animation clock.
        ShadowChoreographer.setPaused(true)
        looper.idleFor(Duration.ofMinutes(10))
    }

    private fun launch(path: String? = null) {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        // With no extra, the activity loads the server root.
        path?.let { intent.putExtra(MainActivity.EXTRA_PATH, it) }
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // The load request can come after setup returns, so this polls until the WebView has been
        // given a URL.
        waitUntil(60) { shadowOf(web).lastLoadedUrl != null }
    }

    /** The WebView's part: the first page load finishes. */
    private fun pageLoads() = shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)

    /** Lets [ms] pass on the looper's clock and in real time, which media3's audio clock reads. */
    private fun elapse(ms: Long) = repeat((ms / 20).toInt()) { looper.idleFor(Duration.ofMillis(20)); Thread.sleep(20) }

    /** Calls the page bridge as the page's script does. */
    private fun call(name: String, vararg args: Any?): Any? {
        // The bridge is looked up by the name it was registered under for the page's script.
        val bridge = shadowOf(web).getJavascriptInterface("CillTVNative")
        // Methods are matched by name alone, so an overloaded bridge method would make single()
        // throw. The 16 ms idle lets work posted to the main thread run before the caller asserts.
        return bridge.javaClass.methods.single { it.name == name }.apply { isAccessible = true }.invoke(bridge, *args)
            .also { looper.idleFor(Duration.ofMillis(16)) }
    }

    private val lastScript get() = shadowOf(web).lastEvaluatedJavascript

    @Test
    fun launchShowsTheIntroThenRevealsThePageOnceBothAreDone() {
        // The path extra is appended to the local server's base address.
        launch("/title/night-market")
        val intro = find(activity.window.decorView, IntroView::class.java).single()
        assertEquals("http://127.0.0.1:7790/title/night-market", shadowOf(web).lastLoadedUrl)
        assertTrue(NodeRuntime.isUp())
        // At 2600 ms the intro is done but the page is not, so the page must stay hidden.
        elapse(2600)
        assertEquals(View.INVISIBLE, web.visibility)
        pageLoads()
        assertEquals(View.VISIBLE, web.visibility)
        // 700 ms after the page is revealed, the intro view has been removed from the tree.
        elapse(700)
        assertNull(intro.parent)

        // A new intent with a path reloads the same activity instead of creating another.
        controller.newIntent(Intent().putExtra(MainActivity.EXTRA_PATH, "/title/harbour-lights"))
        assertEquals("http://127.0.0.1:7790/title/harbour-lights", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun launchWithoutPathLoadsTheRoot() {
        launch()
        assertEquals("http://127.0.0.1:7790/", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun backFollowsThePagesAnswer() {
        // Each row is the page's answer to Back, whether the WebView has history, and whether the
        // activity should finish.
        for ((answer, history, finishes) in listOf(
            Triple("exit", false, true), Triple("handled", true, false),
            Triple("unhandled", true, false), Triple("unhandled", false, true))) {
            launch()
            pageLoads()
            shadowOf(web).setCanGoBack(history)
            // Back is passed to the page as a script, and the callback below delivers its answer.
            activity.onBackPressedDispatcher.onBackPressed()
            // The answer arrives JSON-encoded, so it is wrapped in quotes like a string result.
            shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"$answer\"")
            assertEquals(answer, finishes, activity.isFinishing)
            // goBack runs only for "unhandled" with history; "handled" leaves history alone.
            assertEquals(answer, if (answer == "unhandled" && history) 1 else 0, shadowOf(web).goBackInvocations)
        }
        launch()
        activity.onBackPressedDispatcher.onBackPressed()
        // Before the first page has loaded, Back finishes at once without asking the page.
        assertTrue("before the first page", activity.isFinishing)
    }

    @Test
    fun backClosesAnOpenPlayer() {
        launch()
        pageLoads()
        // Lets the intro finish, so only the player and page visibility are in play.
        elapse(3000)
        // Nothing listens on port 9, yet the player is shown as soon as play is called.
        call("play", JSONObject().put("url", "http://127.0.0.1:9/none.mp4").put("title", "Harbour Lights").toString())
        assertEquals(View.VISIBLE, playerView.visibility)
        assertEquals(View.INVISIBLE, web.visibility)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, playerView.visibility)
        assertEquals(View.VISIBLE, web.visibility)
        // Closing the player with Back tells the page that playback neither ended nor moved to the
        // next item.
        assertEquals("window.cilltvNative && cilltvNative.done({ended: false, next: false})", lastScript)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun bridgeServesThePage() {
        launch()
        pageLoads()
        call("setAutoUpdate", false)
        assertEquals(false, call("autoUpdate"))
        // The toggle is stored as "enabled" in the "updates" preferences.
        assertFalse(app.getSharedPreferences("updates", 0).getBoolean("enabled", true))
        assertEquals("Waiting for idle update check", call("updateStatus"))

        call("allowUpdates")
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        // allowUpdates opens the unknown-sources settings for this package.
        assertEquals(Uri.parse("package:com.selviza.cilltv"), settings.data)

        val caps = JSONObject(call("caps") as String)
        // caps returns exactly these keys, in this order.
        assertEquals(listOf("hevc", "av1", "uhd", "eac3", "dts", "truehd"), caps.keys().asSequence().toList())

        // While the activity is paused, an update check reports that it is deferred.
        controller.pause()
        call("checkUpdate")
        assertEquals("Update deferred until playback ends", call("updateStatus"))
        controller.resume()

        call("exit")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pollsForUpdatesWhileIdle() {
        launch()
        pageLoads()
        val prefs = app.getSharedPreferences("updates", 0)
        // 29 s after the page loads no check has been recorded; the 30th second records one.
        looper.idleFor(Duration.ofSeconds(29))
        assertEquals(0L, prefs.getLong("checked", 0))
        looper.idleFor(Duration.ofSeconds(1))
        assertTrue(prefs.getLong("checked", 0) > 0)
        // Nothing serves updates here.
        waitUntil { call("updateStatus") == "Update unavailable; try again later" }

        // Clearing the timestamp makes the next poll record a check again within 60 s.
        prefs.edit().putLong("checked", 0).commit()
        looper.idleFor(Duration.ofSeconds(60))
        assertTrue(prefs.getLong("checked", 0) > 0)
        waitUntil { call("updateStatus") == "Update unavailable; try again later" }

        prefs.edit().putLong("checked", 0).commit()
        // During playback, 60 s pass with no check recorded.
        call("play", JSONObject().put("url", "http://127.0.0.1:9/none.mp4").toString())
        looper.idleFor(Duration.ofSeconds(60))
        assertEquals(0L, prefs.getLong("checked", 0))
    }

    /** Runs the clock on until the page has been sent a script that holds [text]; returns the scripts seen. */
    private fun runUntilScript(text: String): List<String> {
        // Only the latest script is visible, so each distinct new one is collected and the whole
        // list is searched; a script replaced within one 50 ms step is missed.
        val seen = mutableListOf<String>()
        waitUntil(60) {
            looper.idleFor(Duration.ofMillis(50))
            lastScript?.let { if (seen.lastOrNull() != it) seen += it }
            seen.any { text in it }
        }
        return seen
    }

    private fun press(key: Int) {
        // Sends a down and an up event, as a remote key press does.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
    }

    /**
     * Groups: [1] position, [2] duration, [3] event. For "progress(3.1, 12.0, 'start')", drop(2)
     * gives ["12.0", "start"]. A script with no match throws.
     */
    private fun progress(script: String) = Regex("""progress\(([\d.]+), ([\d.]+), '(\w+)'\)""").find(script)!!.groupValues

    /**
     * The journal folder must hold exactly one file.
     */
    private fun journal() = JSONObject(File(app.filesDir, "data/native-progress").listFiles()!!.single().readText())

    @Test
    fun playsNativelyAndReportsToThePageAndTheJournal() {
        // A 12-second clip gives a known duration to check against.
        val clip = clipServer(12)
        launch()
        pageLoads()
        elapse(3000)
        call("play", JSONObject().put("url", clip).put("title", "Harbour Lights").put("subtitle", "2024").toString())
        assertTrue(texts(activity.window.decorView).containsAll(listOf("Harbour Lights", "2024")))
        // The first progress report carries the clip's 12-second duration and the event 'start'.
        assertEquals(listOf("12.0", "start"), progress(runUntilScript("'start'").last()).drop(2))
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("pause", progress(runUntilScript("'pause'").last())[3])
        elapse(4000)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // After the second centre press, the page is told that playback ended.
        assertEquals("window.cilltvNative && cilltvNative.done({ended: true, next: false})", runUntilScript("done(").last())
        assertEquals(View.GONE, playerView.visibility)
        val record = journal()
        assertEquals(clip, record.getString("url"))
        assertEquals("stop", record.getString("event"))
        // The journal's final record is a stop at the clip's end, within 0.1 s.
        assertEquals(12.0, record.getDouble("position"), 0.1)
    }

    @Test
    fun remoteKeysSeekWhileHiddenAndSkipToTheNext() {
        launch()
        pageLoads()
        elapse(3000)
        // hasNext lets the next-item key below finish with next: true.
        call("play", JSONObject().put("url", clipServer(60)).put("hasNext", true).toString())
        runUntilScript("'start'")
        val started = System.nanoTime()
        for (key in listOf(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER)) {
            // Each press shows the controller; the next acts on the player once it has hidden again.
            elapse(5000)
            press(key)
        }
        // Seconds of real time since playback started, which is what media3's clock has advanced.
        val played = (System.nanoTime() - started) / 1e9
        // What played in real time, and 10 s skipped.
        val paused = progress(runUntilScript("'pause'").last())[1].toDouble()
        // For example, 20.3 s played gives a pause near 30.3 s; 1.5 s of slack covers timing
        // jitter.
        assertEquals(played + 10, paused, 1.5)
        press(KeyEvent.KEYCODE_MEDIA_NEXT)
        assertEquals("window.cilltvNative && cilltvNative.done({ended: false, next: true})", lastScript)
        // Skipping to the next item saves the position where playback was paused.
        assertEquals(paused, journal().getDouble("position"), 0.1)
    }

    @Test
    fun playRequestsThatCannotPlayEndWithDone() {
        launch()
        pageLoads()
        call("play", JSONObject().put("url", "http://127.0.0.1:9/none.mp4").toString())
        // An unreachable URL ends with done, and the script carries the player's error text.
        assertTrue(runUntilScript("done(").last().contains("(io network connection failed)"))
        assertEquals(View.GONE, playerView.visibility)

        // The flag is shared across tests, so finally resets it even when an assertion fails.
        AppUpdater.installing = true
        try {
            call("play", JSONObject().put("url", "http://127.0.0.1:9/none.mp4").toString())
            // While an update installs, play is refused with a toast, and the page is told done
            // straight away.
            assertEquals("App update is being installed. Try playback again once it finishes.", ShadowToast.getTextOfLatestToast())
            assertEquals("window.cilltvNative && cilltvNative.done({ended: false, next: false})", lastScript)
            assertEquals(View.GONE, playerView.visibility)
        } finally {
            AppUpdater.installing = false
        }
    }

    /** Serves a silent WAV clip of [seconds] on loopback; returns its URL. */
    private fun clipServer(seconds: Int): String {
        // Mono 16-bit PCM at 8000 Hz, so each second of audio is 16000 bytes.
        val rate = 8000
        val samples = rate * seconds
        val wav = java.io.ByteArrayOutputStream().apply {
            // Writes v as n little-endian bytes, as WAV headers require.
            fun le(v: Int, n: Int) = repeat(n) { write((v shr (8 * it)) and 0xff) }
            // The RIFF size is 36 plus the data size; for 12 s that is 96000 samples, 192000 data
            // bytes and a RIFF size of 192036.
            write("RIFF".toByteArray()); le(36 + samples * 2, 4); write("WAVEfmt ".toByteArray())
            // The fmt chunk: size 16, PCM format 1, one channel, the sample rate, byte rate rate ×
            // 2, block align 2 and 16 bits per sample.
            le(16, 4); le(1, 2); le(1, 2); le(rate, 4); le(rate * 2, 4); le(2, 2); le(16, 2)
            // The data bytes are all zero, which makes the clip silent.
            write("data".toByteArray()); le(samples * 2, 4); write(ByteArray(samples * 2))
        }.toByteArray()
        // Port 0 lets the system pick a free port, which the returned URL reads back.
        val server = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/clip.wav") { ex ->
            ex.responseHeaders.add("Content-Type", "audio/wav")
            ex.sendResponseHeaders(200, wav.size.toLong()); ex.responseBody.use { it.write(wav) }
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}/clip.wav"
    }

    @Test
    fun deadRendererRecreatesTheActivity() {
        // This test lets frames run normally rather than on the paused clock.
        ShadowChoreographer.setPaused(false)
        launch()
        val first = activity
        val gone = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // Returning true tells WebView that the host handled the renderer's death.
        assertTrue(shadowOf(web).webViewClient.onRenderProcessGone(web, gone))
        looper.idle()
        // After idling, the controller holds a new activity instance, which means the activity was
        // recreated.
        assertNotSame(first, controller.get())
    }
}
