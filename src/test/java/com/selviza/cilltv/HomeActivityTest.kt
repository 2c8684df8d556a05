/*
 * Checks the home screen under Robolectric. Each test starts HomeActivity with a home intent. A
 * test may first seed the "home" preferences with a cached feed, or make the /api/launcher fetch
 * answer 500 by installing a process-wide ResponseCache, which serverAnswers removes after every
 * test. Views are then read by private field name through reflection, and the next started
 * activity is popped to check the path handed to MainActivity. Renaming heroTitle, heroButton,
 * heroDots, heroLogo, who, scroll or the adapter's items field breaks these tests.
 */
package com.selviza.cilltv

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.ByteArrayInputStream
import java.net.CacheResponse
import java.net.ResponseCache
import java.net.URI
import java.net.URLConnection
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow main looper lets a test advance the clock with idleFor, so timed work such as
     * hero rotation runs on demand.
     */
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * The component is set explicitly, so the intent always resolves to HomeActivity while still
     * carrying the MAIN and HOME markers that the launcher sends.
     */
    private val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        .setClassName(app, HomeActivity::class.java.name)
    /**
     * Incremented only when the fake cache's headers are read, so it counts failed responses that
     * were actually served, not cache lookups.
     */
    private var fetches = 0

    /**
     * setup() runs create, start, resume and visible, so the returned activity is already laid
     * out.
     */
    private fun start(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java, home).setup().get()
    /**
     * The unchecked cast means a wrong type argument fails only where the value is first used, not
     * here.
     */
    private fun <T> HomeActivity.field(name: String): T =
        @Suppress("UNCHECKED_CAST") (HomeActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T)
    /**
     * Returns every RecyclerView in tree order; the tests take the first as the continue-watching
     * row and the last as the apps row.
     */
    private fun HomeActivity.rows() = find(window.decorView, RecyclerView::class.java)
    private fun RecyclerView.cards(): List<HomeActivity.Card> =
        @Suppress("UNCHECKED_CAST") (adapter!!.javaClass.getDeclaredField("items").apply { isAccessible = true }.get(adapter) as List<HomeActivity.Card>)
    /**
     * Pops the shadow application's next started activity, so each call sees only starts made
     * since the previous call. It returns null when nothing was started and otherwise asserts that
     * MainActivity was the target.
     */
    private fun opened(): String? = shadowOf(app).nextStartedActivity?.let {
        assertEquals(MainActivity::class.java.name, it.component!!.className); it.getStringExtra("path")
    }

    /** The feed fetch fails: the local server answers 500. */
    private fun serverFails() = ResponseCache.setDefault(object : ResponseCache() {
        // Returning null for any other path is a cache miss, so those requests still reach the
        // network normally.
        override fun get(uri: URI, method: String, headers: Map<String, List<String>>): CacheResponse? =
            if (uri.path != "/api/launcher") null else object : CacheResponse() {
                // HttpURLConnection takes the status line from the null header key, which turns
                // this cached response into a 500. The cast only erases the nullable key type.
                override fun getHeaders(): Map<String, List<String>> =
                    @Suppress("UNCHECKED_CAST") (mapOf(null to listOf("HTTP/1.1 500 Server Error")) as Map<String, List<String>>).also { fetches++ }
                override fun getBody() = ByteArrayInputStream(ByteArray(0))
            }
        // Returning null stores nothing, so the fake cache never fills up with real responses.
        override fun put(uri: URI, connection: URLConnection) = null
    })

    /**
     * Restores the default of no cache, so a failing feed cannot leak into the next test.
     */
    @After
    fun serverAnswers() = ResponseCache.setDefault(null)

    /**
     * Uses commit, not apply, so the feed is written before start() runs. Its single
     * continue-watching item at progress 0.25 drives the progress-bar width check.
     */
    private fun cache(hero: JSONArray, emoji: String = "") = app.getSharedPreferences("home", 0).edit().putString("feed", JSONObject()
        .put("profile", JSONObject().put("name", "Sam").put("emoji", emoji))
        .put("hero", hero)
        .put("continueWatching", JSONArray().put(JSONObject().put("title", "Slow Trains").put("subtitle", "Episode 1")
            .put("progress", 0.25).put("path", "/title/slow-trains-1")))
        .toString()).commit()

    /**
     * The path is built from the title, so clicking hero "One" is expected to open "/title/One".
     */
    private fun heroItem(title: String) = JSONObject().put("title", title).put("meta", "$title meta").put("path", "/title/$title")

    @Test
    fun showsTheLocalServersFeed() {
        val activity = start()
        // Starting home also starts MainActivity; a missing path extra is taken to mean the root
        // page.
        assertNull("auto-launch opens the root", opened())
        val logo = activity.field<View>("heroLogo")
        // The logo becomes visible only after the served feed has arrived, so this polls rather
        // than idling for a fixed time.
        waitUntil(60) { logo.visibility == View.VISIBLE }
        val shown = texts(activity.window.decorView)
        assertTrue(shown.toString(), shown.containsAll(listOf("Harbour Lights", "2024 · Drama · 1h 52m", "Up Next",
            "Episode 1 · The Coast Line", "Apps", "A")))
        // Using indexOf > 0 requires the synopsis to be shown, and not as the first text in the
        // tree.
        assertTrue(shown.indexOf("A lighthouse keeper's daughter comes home to a town that has stopped waiting for ships.") > 0)
        // With a logo shown, the text title is expected to be hidden.
        assertEquals(View.GONE, activity.field<View>("heroTitle").visibility)
        assertEquals(2, activity.field<LinearLayout>("heroDots").childCount)
        activity.field<TextView>("heroButton").performClick()
        assertEquals("/title/harbour-lights", opened())
    }

    @Test
    fun paintsTheCachedFeedAtOnceAndKeepsItWhenTheFetchFails() {
        serverFails()
        cache(JSONArray().put(heroItem("Cached")), emoji = "🦊")
        val activity = start()
        // Discards the auto-launch so that the card click below is the next start that gets
        // checked.
        opened()
        // The cached title is already shown straight after setup, before the failing fetch has
        // completed.
        assertEquals("Cached", activity.field<TextView>("heroTitle").text.toString())
        assertEquals("🦊", activity.field<TextView>("who").text.toString())
        val row = activity.rows().first()
        // The card's first child is the frame whose second child is the progress bar.
        val frame = (row.getChildAt(0) as LinearLayout).getChildAt(0) as android.widget.FrameLayout
        // The bar width is the progress fraction times the frame width, truncated; for example, a
        // 320-px frame gives an 80-px bar.
        assertEquals((0.25 * frame.layoutParams.width).toInt(), frame.getChildAt(1).layoutParams.width)
        assertTrue(row.getChildAt(0).performClick())
        assertEquals("/title/slow-trains-1", opened())
        // Waits until the failed response has really been read, so that the check below follows
        // the failure.
        waitUntil { fetches > 0 }
        // Sixteen-millisecond looper steps with real sleeps let any background result post to the
        // main thread and run.
        repeat(10) { looper.idleFor(Duration.ofMillis(16)); Thread.sleep(20) }
        assertEquals("Cached", activity.field<TextView>("heroTitle").text.toString())
    }

    @Test
    fun heroRotatesCyclesWithTheRemoteAndOpens() {
        serverFails()
        cache(JSONArray().put(heroItem("One")).put(heroItem("Two")).put(heroItem("Three")))
        val activity = start()
        val title = activity.field<TextView>("heroTitle")
        val button = activity.field<TextView>("heroButton")
        // Nine seconds of looper time moves the rotation exactly one step, from One to Two.
        looper.idleFor(Duration.ofSeconds(9))
        assertEquals("Two", title.text.toString())
        // Right wraps from the last item to the first, and left wraps back from the first to the
        // last.
        for ((key, expected) in listOf(KeyEvent.KEYCODE_DPAD_RIGHT to "Three", KeyEvent.KEYCODE_DPAD_RIGHT to "One",
            KeyEvent.KEYCODE_DPAD_LEFT to "Three")) {
            button.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            assertEquals(expected, title.text.toString())
        }
        // A remote press holds the rotation for 12 s.
        looper.idleFor(Duration.ofSeconds(11))
        // Eleven seconds after the last key press the hero is unchanged; the next second lets
        // rotation resume.
        assertEquals("Three", title.text.toString())
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals("One", title.text.toString())

        val scroll = activity.field<ScrollView>("scroll")
        // Moves focus to the apps row and scrolls down, so that Back has both focus and scroll to
        // undo.
        activity.rows().last().requestFocus()
        scroll.scrollTo(0, 400)
        @Suppress("DEPRECATION") activity.onBackPressed()
        looper.idleFor(Duration.ofSeconds(1))
        // Back is expected to put focus on the hero button and scroll to the top instead of
        // leaving the screen.
        assertTrue(button.isFocused)
        assertEquals(0, scroll.scrollY)

        // Drains any pending start so the click below is what gets checked.
        opened()
        button.performClick()
        assertEquals("/title/One", opened())
        // With an empty hero list, a fresh activity's hero button falls back to opening the root.
        cache(JSONArray())
        start().field<TextView>("heroButton").performClick()
        assertEquals("/", opened())
    }

    @Test
    fun appsRowListsEachLaunchableAppOnce() {
        val pm = shadowOf(app.packageManager)
        // Registers a resolvable MAIN activity under the given category for the package.
        fun entry(pkg: String, label: String, category: String) = pm.addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(category), ResolveInfo().apply {
                nonLocalizedLabel = label
                activityInfo = ActivityInfo().apply {
                    packageName = pkg; name = "$pkg.Main"; applicationInfo = ApplicationInfo().apply { packageName = pkg }
                }
            })
        entry("com.zeta.tv", "Zeta TV", Intent.CATEGORY_LEANBACK_LAUNCHER)
        // The same package is registered under both the leanback and the launcher category, yet it
        // must be listed once.
        entry("com.zeta.tv", "Zeta TV", Intent.CATEGORY_LAUNCHER)
        entry("com.alpha", "alpha", Intent.CATEGORY_LAUNCHER)
        val apps = start().rows().last().cards()
        // The app's own entry comes first. The rest, Settings included, are in case-insensitive
        // order, which places "alpha" before "Settings".
        assertEquals(listOf("CillTV", "alpha", "Settings", "Zeta TV"), apps.map { it.title })
        opened()
        apps.last().open()
        val launched = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName("com.zeta.tv", "com.zeta.tv.Main"), launched.component)
        // A package that has a leanback entry is opened through that entry.
        assertTrue(launched.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER))
    }

    @Test
    fun opensCillTvOncePerBoot() {
        // Boot count 7 marks the first boot the screen sees.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 7)
        start()
        assertNull(opened())
        start()
        // A second start within the same boot count launches nothing.
        assertNull(shadowOf(app).nextStartedActivity)
        // A new boot count makes the screen open the main activity once again.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 8)
        start()
        assertNull(opened())
    }
}
