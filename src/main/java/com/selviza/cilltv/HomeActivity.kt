package com.selviza.cilltv

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.CookieManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.net.HttpURLConnection
import java.net.URL
import java.util.Date

import kotlin.concurrent.thread
import kotlin.math.max

import org.json.JSONArray
import org.json.JSONObject

/**
 * Launcher home screen: a rotating hero from CillTV's feed, rows of
 * Continue Watching / Up Next cards, and the installed apps.
 */
class HomeActivity : Activity() {

    // ── row items ───────────────────────────────────────────────────────────
    // `image` (URL art) takes precedence over the package banner/icon
    // fallback.
    data class Card(
        val title: String,
        val subtitle: String,
        val image: String?,
        val progress: Double?,
        val open: () -> Unit,
        val banner: Drawable? = null,
        val icon: Drawable? = null,
    )

    private val prefs by lazy { getSharedPreferences("home", MODE_PRIVATE) }

    private lateinit var backdrop: ImageView
    private lateinit var heroTitle: TextView
    private lateinit var heroMeta: TextView
    private lateinit var heroOverview: TextView
    private lateinit var heroLogo: ImageView
    private lateinit var heroDots: LinearLayout
    private lateinit var who: TextView
    private lateinit var heroButton: TextView
    private lateinit var rows: LinearLayout
    private lateinit var scroll: ScrollView
    private lateinit var clock: TextView

    private var hero: JSONArray? = null
    private var heroIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NodeRuntime.start(this)
        setContentView(buildLayout())
        // Paint what we last fetched instantly — the launcher is usable even
        // mid-cold-boot, once anything has ever loaded.
        prefs.getString("feed", null)?.let { bind(JSONObject(it), apps()) }
        // Only the first start after a boot auto-opens CillTV; later Home
        // presses land here and stay.
        autoLaunchOncePerBoot()
    }

    override fun onResume() {
        super.onResume()
        // Runs once now to fill the clock, then refreshes every 10s.
        tick.run()
        // Re-kick rotation: onPause removed whatever was queued.
        backdrop.postDelayed(rotate, 9000)
        // Re-enumerate apps, paint the cached feed, then refresh it in the
        // background.
        val appList = apps()
        val cached = prefs.getString("feed", null)
        // With no cache an empty feed is bound: no hero item, and only the Apps row appears.
        bind(if (cached != null) JSONObject(cached) else JSONObject(), appList)
        thread(name = "home-feed") {
            // On timeout or failure nothing is saved, and the cached feed stays on screen.
            val fresh = fetchFeed() ?: return@thread
            prefs.edit().putString("feed", fresh.toString()).apply()
            // The app list enumerated before the fetch is reused; view updates must happen on the
            // UI thread.
            runOnUiThread { bind(fresh, appList) }
        }
    }

    override fun onPause() {
        super.onPause()
        // Both runnables repost themselves; removing them here stops each loop, so onResume never
        // starts a second copy.
        clock.removeCallbacks(tick); backdrop.removeCallbacks(rotate)
    }

    // No "back" from home — this IS the TV's front door.
    @Deprecated("Home stays put")
    override fun onBackPressed() {
        // Instead of leaving, Back returns to the top and the hero button.
        scroll.smoothScrollTo(0, 0)
        heroButton.requestFocus()
    }

    // Opens CillTV automatically once per boot, keyed on the system's boot
    // count, so a later Home press doesn't fire it again.
    private fun autoLaunchOncePerBoot() {
        val boot = Settings.Global.getInt(contentResolver, Settings.Global.BOOT_COUNT, -1)
        // The stored default of -2 can never equal a real boot count or the -1 fallback. The first
        // run therefore always launches. If BOOT_COUNT cannot be read, boot stays -1 on every
        // start, so the launch happens once and never again.
        if (prefs.getInt("launchedBoot", -2) == boot) return
        prefs.edit().putInt("launchedBoot", boot).apply()
        // Without a path extra, MainActivity opens at its own default.
        startActivity(Intent(this, MainActivity::class.java))
    }

    private fun openCillTV(path: String) {
        startActivity(Intent(this, MainActivity::class.java).putExtra("path", path))
    }

    private fun fetchFeed(): JSONObject? {
        // Cold boot: the daemon may still be spinning up — wait up to 60s.
        val deadline = System.currentTimeMillis() + 60_000
        // This runs on the worker thread, polling every 300ms. The 60s deadline allows about 200
        // polls.
        while (!NodeRuntime.isUp()) {
            if (System.currentTimeMillis() > deadline) return null
            Thread.sleep(300)
        }
        // Short connect (loopback), generous read timeout.
        return try {
            (URL("${NodeRuntime.BASE}/api/launcher").openConnection() as HttpURLConnection).run {
                connectTimeout = 5_000; readTimeout = 30_000
                // Sends whatever the WebView cookie store holds for the local server, so the
                // request shares that session.
                CookieManager.getInstance().getCookie(NodeRuntime.BASE)
                    ?.let { setRequestProperty("Cookie", it) }
                // Returning here exits fetchFeed with null, so any non-200 response leaves the
                // cache untouched.
                if (responseCode != HttpURLConnection.HTTP_OK) return null
                JSONObject(inputStream.bufferedReader().use { it.readText() })
            }
        } catch (_: Exception) {
            // Any failure, including malformed JSON, is treated as no feed.
            null
        }
    }

    // Launchable activities (TV launcher first, then phone launcher), one
    // card per package, plus the system settings app.
    private fun apps(): List<Card> {
        val pm = packageManager
        val installed = LinkedHashSet<String>()
        val out = mutableListOf<Card>()
        for (category in listOf(Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER)) {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(category)
            for (ri in pm.queryIntentActivities(intent, 0)) {
                val info = ri.activityInfo
                if (info.name == HomeActivity::class.java.name) continue   // not ourselves
                // The first category to list a package wins, so a leanback entry is preferred over
                // a phone-launcher one.
                if (!installed.add(info.packageName)) continue
                // Apps open in their own native activity.
                val target = Intent(Intent.ACTION_MAIN).addCategory(category)
                    .setComponent(ComponentName(info.packageName, info.name))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                // Fall back from the activity banner to the application banner. With neither, the
                // card shows the icon.
                val banner = info.loadBanner(pm) ?: info.applicationInfo.loadBanner(pm)
                out += Card(
                    title = ri.loadLabel(pm).toString(),
                    subtitle = "",
                    image = null,
                    progress = null,
                    open = { launch(target) },
                    banner = banner,
                    icon = ri.loadIcon(pm),
                )
            }
        }
        // The system settings app, unless it is already listed.
        if (installed.add("com.android.tv.settings")) {
            val settingsIcon = try {
                pm.getApplicationIcon("com.android.tv.settings")
            } catch (_: PackageManager.NameNotFoundException) {
                null
            }
            out += Card("Settings", "", null, null,
                open = { launch(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) },
                icon = settingsIcon)
        }
        // An empty key sorts "CillTV" ahead of all other titles; the rest sort case-insensitively.
        return out.sortedBy { if (it.title == "CillTV") "" else it.title.lowercase() }
    }

    // Launch failures are ignored.
    private fun launch(intent: Intent) {
        try {
            startActivity(intent)
        } catch (_: Exception) {
        }
    }

    /** Feed cards; each opens in CillTV at its server-provided path. */
    private fun cards(arr: JSONArray?): List<Card> {
        // A missing array yields no cards, and addRow then skips the row entirely.
        arr ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Card(
                title = o.optString("title"),
                subtitle = o.optString("subtitle"),
                image = o.optString("image").ifEmpty { null },
                progress = if (o.isNull("progress")) null else o.optDouble("progress"),
                open = { openCillTV(o.getString("path")) },
            )
        }
    }

    private fun bind(feed: JSONObject, appCards: List<Card>) {
        val newHero = feed.optJSONArray("hero") ?: JSONArray()
        // Hero arrays are compared by their serialized text, so a refresh that returns the same
        // items keeps the current slide. Any change, even a reorder, restarts at item 0.
        if (newHero.toString() != hero?.toString()) {
            hero = newHero; showHero(0)
        }
        // Avatar: the profile's emoji, else the first letter of its name.
        feed.optJSONObject("profile")?.let { p ->
            who.text = p.optString("emoji").ifEmpty { p.optString("name").take(1) }
        }
        // Rebuild the rows against the freshly enumerated Apps list.
        val rowFocus = rows.findFocus()
        rows.removeAllViews()
        addRow("Continue Watching", cards(feed.optJSONArray("continueWatching")), true)
        addRow("Up Next", cards(feed.optJSONArray("upNext")), true)
        addRow("Apps", appCards, false)
        // Removing the rows drops any focus inside them; put the cursor back
        // on the hero then, or when nothing has focus at all.
        if (rowFocus != null || currentFocus == null) heroButton.requestFocus()
    }

    private fun showHero(index: Int) {
        val items = hero ?: JSONArray()
        heroDots.removeAllViews()
        // The label reflects whether there is a hero item to open.
        heroButton.text = if (items.length() > 0) "▶  Open in CillTV" else "▶  Open CillTV"
        if (items.length() == 0) {
            heroTitle.text = "CillTV"; heroMeta.text = ""; heroOverview.text = ""
            heroLogo.visibility = View.GONE; heroTitle.visibility = View.VISIBLE
            return
        }
        // Adding the length first lets index -1 wrap to the last item. With 3 items, -1 gives
        // (−1+3)%3 = 2 and 3 gives 0. Only indices from -length upward wrap correctly.
        heroIndex = (index + items.length()) % items.length()
        val item = items.getJSONObject(heroIndex)
        // Dim first, then load the new art and fade back in on the load callback.
        backdrop.animate().alpha(0.35f).setDuration(220).withEndAction {
            Images.load(item.optString("backdrop").ifEmpty { null }, backdrop, 1920) {
                backdrop.animate().alpha(1f).setDuration(500).start()
            }
        }.start()
        heroTitle.text = item.optString("title")    // fallback until/unless the logo art preempts it
        heroMeta.text = item.optString("meta")
        heroOverview.text = item.optString("overview")
        // The title as logo art: shown on load success in place of the
        // text; the text stays on failure.
        val logo = item.optString("logo").ifEmpty { null }
        // Reset before the async logo load, so the previous item's logo never stays up when this
        // one has none or fails.
        heroTitle.visibility = View.VISIBLE; heroLogo.visibility = View.GONE
        logo?.let { Images.load(it, heroLogo, 800) { ok ->
            heroLogo.visibility = if (ok) View.VISIBLE else View.GONE
            heroTitle.visibility = if (ok) View.GONE else View.VISIBLE
        } }
        // Position indicator: one dot per hero item, the current one wider.
        for (d in 0 until items.length()) {
            val dot = View(this)
            dot.background = GradientDrawable().apply {
                // A 3dp radius on a 6dp-tall dot makes it a pill.
                cornerRadius = dp(3).toFloat()
                setColor(if (d == heroIndex) 0xFFFFFFFF.toInt() else 0x66FFFFFF)
            }
            dot.layoutParams = LinearLayout.LayoutParams(dp(if (d == heroIndex) 18 else 6), dp(6))
                .apply { marginEnd = dp(6) }
            heroDots.addView(dot)
        }
    }

    private val rotate: Runnable = object : Runnable {
        override fun run() {
            // Rotation only advances with two or more items but keeps rescheduling, so items that
            // arrive later start rotating.
            if ((hero?.length() ?: 0) > 1) showHero(heroIndex + 1)
            backdrop.postDelayed(this, 9000)   // slow rotation
        }
    }

    private val tick = object : Runnable {
        override fun run() {
            // The format follows the system 12/24-hour setting.
            clock.text = DateFormat.getTimeFormat(this@HomeActivity).format(Date())
            clock.postDelayed(this, 10_000)
        }
    }

    /**
     * This truncates. At density 2.0, dp(6) = 12px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun text(sp: Float, color: Int = 0xFFFFFFFF.toInt(), bold: Boolean = false) =
        TextView(this).apply {
            setTextColor(color); textSize = sp
            if (bold) typeface = Typeface.create("sans-serif", Typeface.BOLD)
        }

    private fun buildLayout(): View {
        val ink = 0xFF0A0F1E.toInt()
        val root = FrameLayout(this).apply { setBackgroundColor(ink) }

        backdrop = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        root.addView(backdrop, FrameLayout.LayoutParams(MATCH_PARENT, dp(420), Gravity.TOP))
        root.addView(View(this).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(0xF00A0F1E.toInt(), 0x800A0F1E.toInt(), 0x000A0F1E))
        }, FrameLayout.LayoutParams(MATCH_PARENT, dp(420)))
        // Bottom fade: art meets the ink before the scroll content.
        root.addView(View(this).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                intArrayOf(ink, 0xCC0A0F1E.toInt(), 0x000A0F1E))
        }, FrameLayout.LayoutParams(MATCH_PARENT, dp(260), Gravity.TOP).apply { topMargin = dp(170) })

        scroll = ScrollView(this).apply {
            isVerticalScrollBarEnabled = false
            isSmoothScrollingEnabled = true
        }
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, 0, dp(40))
        }
        scroll.addView(column)
        root.addView(scroll, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Hero copy sits over the lower part of the art.
        column.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.BOTTOM
            setPadding(dp(56), dp(40), dp(56), dp(18))
            heroLogo = ImageView(this@HomeActivity).apply {
                adjustViewBounds = true; scaleType = ImageView.ScaleType.FIT_START
                maxHeight = dp(96); maxWidth = dp(340); visibility = View.GONE
            }
            heroTitle = text(34f, bold = true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }
            heroMeta = text(13f, 0xCCFFFFFF.toInt()).apply { setPadding(0, dp(8), 0, 0) }
            heroOverview = text(14f, 0xDDFFFFFF.toInt()).apply {
                maxLines = 3; ellipsize = TextUtils.TruncateAt.END
                setPadding(0, dp(6), 0, dp(14)); maxWidth = dp(430)
            }
            heroButton = text(15f, ink, bold = true).apply {
                isFocusable = true; isClickable = true
                setPadding(dp(22), dp(10), dp(22), dp(10))
                background = GradientDrawable().apply {
                    cornerRadius = dp(22).toFloat(); setColor(0xE6FFFFFF.toInt())
                }
                onFocusChangeListener = View.OnFocusChangeListener { v, has ->
                    v.animate().scaleX(if (has) 1.06f else 1f).scaleY(if (has) 1.06f else 1f).setDuration(140).start()
                    // Focusing the button from any row scrolls back to the top.
                    if (has) scroll.smoothScrollTo(0, 0)
                }
                setOnClickListener {
                    // With no hero items this opens the root path.
                    val path = hero?.takeIf { it.length() > 0 }
                        ?.getJSONObject(heroIndex)?.getString("path") ?: "/"
                    openCillTV(path)
                }
                // LEFT/RIGHT cycle the hero when it has two or more items:
                // focus stays on the button and the title cross-fades under it.
                setOnKeyListener { _, code, event ->
                    if (event.action != KeyEvent.ACTION_DOWN || (hero?.length() ?: 0) < 2) return@setOnKeyListener false
                    when (code) {
                        KeyEvent.KEYCODE_DPAD_RIGHT -> { showHero(heroIndex + 1); restartRotation(); true }
                        KeyEvent.KEYCODE_DPAD_LEFT -> { showHero(heroIndex - 1); restartRotation(); true }
                        else -> false
                    }
                }
            }
            heroDots = LinearLayout(this@HomeActivity).apply { setPadding(0, dp(16), 0, 0) }
            addView(heroLogo); addView(heroTitle); addView(heroMeta); addView(heroOverview)
            addView(heroButton, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            addView(heroDots)
        }, LinearLayout.LayoutParams(MATCH_PARENT, dp(340)))

        rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        column.addView(rows)

        // Top-right: clock + your avatar.
        val top = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(24), dp(40), 0)
            clock = text(20f, bold = true)
            who = text(18f).apply {
                gravity = Gravity.CENTER
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(0x33FFFFFF)   // glass
                }
            }
            addView(clock)
            addView(who, LinearLayout.LayoutParams(dp(36), dp(36)).apply { marginStart = dp(14) })
        }
        root.addView(top, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END))
        return root
    }

    // After a manual hero change, wait longer before the next auto-rotation.
    private fun restartRotation() {
        backdrop.removeCallbacks(rotate)
        // 12s instead of the usual 9s.
        backdrop.postDelayed(rotate, 12000)
    }

    private fun addRow(title: String, items: List<Card>, landscape: Boolean) {
        // An empty list adds no header either.
        if (items.isEmpty()) return
        rows.addView(text(17f, bold = true).apply {
            text = title
            setPadding(dp(56), dp(18), 0, dp(4))
        })
        // A horizontal RecyclerView, so off-screen tiles are recycled.
        rows.addView(RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@HomeActivity, LinearLayoutManager.HORIZONTAL, false)
            // Disabled so the scaled, lifted frame can draw past the strip's padding and bounds
            // without being cut off.
            clipToPadding = false; clipChildren = false
            setPadding(dp(46), dp(8), dp(46), dp(8))
            // Row content is static; no item animations.
            itemAnimator = null
            adapter = RowAdapter(items, landscape)
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    // Ring, scale AND lift are applied to the INNER frame (`frame`), not
    // the tile cell — so the RecyclerView cell keeps a fixed box and
    // neighbours can never overlap.
    private class Holder(val tile: LinearLayout, val frame: FrameLayout,
                         val image: ImageView, val bar: View,
                         val label: TextView, val sub: TextView)
        : RecyclerView.ViewHolder(tile)

    /** One horizontal shelf of cards: art, progress bar, title, subtitle. */
    private inner class RowAdapter(val items: List<Card>, val landscape: Boolean)
        : RecyclerView.Adapter<Holder>() {

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            // Both sizes are about 16:9: 232/130 ≈ 1.78 and 168/95 ≈ 1.77.
            val w = dp(if (landscape) 232 else 168)
            val h = dp(if (landscape) 130 else 95)
            val tile = LinearLayout(this@HomeActivity).apply {
                orientation = LinearLayout.VERTICAL
                // Fixed cell box; only `frame` inside scales. Top padding
                // holds headroom for the lift.
                layoutParams = RecyclerView.LayoutParams(w + dp(20), WRAP_CONTENT)
                setPadding(dp(10), dp(8), dp(10), dp(4))
                isFocusable = true; isClickable = true
            }
            val frame = FrameLayout(this@HomeActivity).apply {
                // Clips the art and progress bar to the rounded background shape.
                clipToOutline = true
                background = GradientDrawable().apply {
                    cornerRadius = dp(12).toFloat(); setColor(0x26FFFFFF)
                }
                foreground = GradientDrawable().apply {
                    // Colour 0 is transparent; the focus listener paints the ring white.
                    cornerRadius = dp(12).toFloat(); setStroke(dp(3), 0)   // invisible until focus
                }
            }
            // Full-bleed art by default; icon-only cards flip scaleType to
            // FIT_CENTER with padding at bind time.
            val image = ImageView(this@HomeActivity).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            val bar = View(this@HomeActivity).apply {
                setBackgroundColor(0xFF0A84FF.toInt())
            }
            frame.addView(image, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            frame.addView(bar, FrameLayout.LayoutParams(0, dp(4), Gravity.BOTTOM))
            val label = text(13f, bold = true).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                setPadding(dp(2), dp(8), 0, 0)
            }
            val sub = text(11f, 0xB3FFFFFF.toInt()).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                setPadding(dp(2), dp(1), 0, 0)
            }
            tile.addView(frame, LinearLayout.LayoutParams(w, h))
            tile.addView(label); tile.addView(sub)
            // onFocusChanged: style + reveal onto the FRAME (inside the
            // fixed cell box, so the gap never collapses).
            tile.onFocusChangeListener = View.OnFocusChangeListener { _, has ->
                frame.animate()
                    .scaleX(if (has) 1.08f else 1f).scaleY(if (has) 1.08f else 1f)
                    .setDuration(150).start()
                // The elevation draws the focused frame above its neighbours, whose scaled edges
                // would otherwise overlap it.
                frame.translationZ = if (has) dp(10).toFloat() else 0f
                (frame.foreground as GradientDrawable)
                    .setStroke(dp(3), if (has) 0xFFFFFFFF.toInt() else 0)
                if (has) {
                    // The strip's top is relative to `rows`, and rows.top is relative to the
                    // scroll column, so their sum is the row's offset in scroll content.
                    // Subtracting 150dp keeps the header and some hero above it, clamped so the
                    // scroll never goes negative.
                    val parent = tile.parent as View   // the RecyclerView strip
                    val y = parent.top + rows.top
                    scroll.smoothScrollTo(0, max(0, y - dp(150)))   // bring the row into view
                }
            }
            return Holder(tile, frame, image, bar, label, sub)
        }

        override fun onBindViewHolder(h: Holder, pos: Int) {
            val card = items[pos]
            h.label.text = card.title
            h.sub.text = card.subtitle
            h.sub.visibility = if (card.subtitle.isEmpty()) View.GONE else View.VISIBLE
            when {
                card.image != null -> {
                    // Holders are recycled, so an icon card may have left FIT_CENTER and padding
                    // on this view; reset both for full-bleed art.
                    h.image.scaleType = ImageView.ScaleType.CENTER_CROP; h.image.setPadding(0,0,0,0)
                    Images.load(card.image, h.image, 480)
                }
                card.banner != null -> {
                    // Banner cards clear it too, and reset the scale and padding left by icon
                    // cards.
                    h.image.tag = null   // clear the tag used by image loading
                    h.image.scaleType = ImageView.ScaleType.CENTER_CROP; h.image.setPadding(0,0,0,0)
                    h.image.setImageDrawable(card.banner)
                }
                else -> {
                    h.image.tag = null   // clear the tag used by image loading
                    h.image.scaleType = ImageView.ScaleType.FIT_CENTER
                    h.image.setPadding(dp(40), dp(18), dp(40), dp(18))
                    h.image.setImageDrawable(card.icon)
                }
            }
            val lp = h.bar.layoutParams
            // The progress fraction is scaled by the frame's fixed layout width, not its measured
            // width, so the bar is sized before layout. For example, 0.25 on a 232dp frame gives a
            // 58dp bar. A null progress gives width 0.
            lp.width = ((card.progress ?: 0.0) * h.frame.layoutParams.width).toInt()
            h.bar.layoutParams = lp
            h.bar.visibility = if (card.progress != null) View.VISIBLE else View.GONE
            // Rebind the click on every bind; a recycled tile would otherwise open the card it
            // showed before.
            h.tile.setOnClickListener { card.open() }
        }
    }
}
