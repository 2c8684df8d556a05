/*
 * Hosts a local web interface in a WebView and switches to a native ExoPlayer when that page asks
 * to play video. onCreate starts NodeRuntime, builds the layered views and may show an intro; a
 * background thread waits for the server and then loads the page. The first page load and the end
 * of the intro are both reported to AppEntry with the current round, and the WebView appears only
 * once the entry reports ready. The page calls Bridge.play, which runs startPlayer on the main
 * thread: the video view is swapped in and progress reports are sent back through js(). stopPlayer
 * and closePlayer swap the WebView back in. Update checks run only while the activity is in the
 * foreground and no player is open.
 */
package com.selviza.cilltv

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.content.Intent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import kotlin.concurrent.thread
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Main-thread handler: bridge calls and the server-wait thread post UI work here, and both
     * self-rescheduling runnables (updateTick, ticker) run on it.
     */
    private val main = Handler(Looper.getMainLooper())
    private lateinit var web: WebView
    private lateinit var playerView: PlayerView
    private lateinit var playerInfo: LinearLayout
    private lateinit var playerTitle: TextView
    private lateinit var playerSub: TextView
    private lateinit var updater: AppUpdater
    /**
     * Non-null exactly while a native playback session is open; the update gate, updateTick,
     * onNewIntent and dispatchKeyEvent all branch on it.
     */
    private var player: ExoPlayer? = null
    /**
     * Reset by every startPlayer so that "start" is reported once per session.
     */
    private var playStarted = false
    /**
     * Taken from the request's hasNext flag; it only decides whether the media-next key is
     * consumed.
     */
    private var playHasNext = false
    private var journal: TrackingJournal? = null
    /**
     * Set on the first onPageFinished only; back() and onNewIntent behave differently before it.
     */
    private var pageLoaded = false
    private val entry = AppEntry()
    /**
     * Value from entry.begin(), passed back with each intro and page report so they belong to this
     * launch.
     */
    private var round = 0
    private var intro: IntroView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The runtime is started before waitForServer begins polling NodeRuntime.isUp().
        NodeRuntime.start(this)
        round = entry.begin()
        // The gate lambda reads the companion visible flag and the current player each time it is
        // invoked.
        updater = AppUpdater(this) {
            // Updates may only run while this activity is foreground and idle.
            visible && player == null && !isFinishing && !isDestroyed
        }

        val root = FrameLayout(this)
        root.setBackgroundColor(Color.parseColor("#0a0f1e"))

        WebView.setWebContentsDebuggingEnabled(true)
        web = WebView(this).apply {
            setBackgroundColor(Color.parseColor("#0a0f1e"))
            visibility = View.INVISIBLE  // revealed once the page has loaded
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.userAgentString = settings.userAgentString + " CillTVApp/${BuildConfig.VERSION_NAME}"
            // JavascriptInterface methods run on a WebView background thread, which is why Bridge
            // posts UI work to main.
            addJavascriptInterface(Bridge(), "CillTVNative")
            webChromeClient = WebChromeClient()
            webViewClient = Client()
        }

        playerView = PlayerView(this).apply {
            visibility = View.GONE
            setBackgroundColor(Color.BLACK)
            setShowSubtitleButton(true)
            setShowNextButton(false)
            setShowPreviousButton(false)
            controllerShowTimeoutMs = 3500
            keepScreenOn = true
            // The title strip follows the controller's visibility. playerInfo is assigned a few
            // lines later, which works because this listener only fires once playback is on
            // screen.
            setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
                playerInfo.visibility = visibility
            })
        }
        playerInfo = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            setPadding(dp(40), dp(28), dp(40), dp(60))
            // Fades from mostly opaque black at the top to transparent, so the white title text
            // stays readable over video.
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0xCC000000.toInt(), Color.TRANSPARENT))
        }
        playerTitle = TextView(this).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f)
            paint.isFakeBoldText = true
        }
        playerSub = TextView(this).apply {
            setTextColor(0xCCFFFFFF.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        }
        playerInfo.addView(playerTitle)
        playerInfo.addView(playerSub)

        // The order of addView sets the stacking: WebView at the bottom, video above it, then the
        // title strip, with the intro added last on top.
        root.addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(playerView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // The title strip spans the top.
        root.addView(playerInfo, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP))
        if (savedInstanceState == null) {
            // Fresh launch: intro over the loading page. Recreates with saved
            // state skip it.
            val introView = IntroView(this) {
                entry.intro(round)
                maybeReveal()
            }
            root.addView(introView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            intro = introView
        } else {
            // Without an intro, its completion is reported at once, so the reveal waits only for
            // the page.
            entry.intro(round)
        }
        setContentView(root)
        onBackPressedDispatcher.addCallback(this) { back() }
        // Must follow setContentView because the posted loadUrl targets the attached WebView.
        waitForServer()
    }

    // Update polling runs only while the activity is in the foreground.
    override fun onResume() {
        super.onResume()
        visible = true
        main.removeCallbacks(updateTick)
        // The first check comes 30 s after resume, then every 60 s. Removing the callback first
        // keeps repeated resumes from starting parallel chains.
        main.postDelayed(updateTick, 30_000L)
    }
    override fun onPause() {
        super.onPause()
        visible = false
        main.removeCallbacks(updateTick)
        // Pausing leaves the player allocated; only releasePlayer frees it.
        player?.pause()
    }
    override fun onDestroy() {
        // The update chain is stopped before the updater is closed, and the player is released
        // before the WebView it reports to is destroyed.
        main.removeCallbacks(updateTick)
        updater.close()
        releasePlayer()
        web.destroy()
        super.onDestroy()
    }

    /**
     * Converts dp to whole pixels by truncation; at density 2.0, dp(40) = 80 and dp(28) = 56.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        const val EXTRA_PATH = "path"
        /** True only while the Activity is actually foreground. */
        @Volatile var visible = false
        /** True while native video is the active renderer. */
        @Volatile var playbackActive = false
        private const val TAG = "cilltv"
    }

    private val updateTick = object : Runnable {
        override fun run() {
            // Skipped while a player exists, so no update check interrupts playback.
            if (visible && player == null) updater.check()
            // Reschedules itself unconditionally; only removeCallbacks in onPause or onDestroy
            // ends the chain.
            main.postDelayed(this, 60_000L)
        }
    }

    // Wait up to 90 s for the local server's port, then point the WebView at it.
    private fun waitForServer() {
        thread(name = "wait-server") {
            // When the deadline passes, the URL is loaded regardless of whether the server came
            // up.
            val deadline = System.currentTimeMillis() + 90_000
            while (!NodeRuntime.isUp() && System.currentTimeMillis() < deadline) {
                // Polling every 120 ms gives at most about 750 checks in the 90 s window.
                Thread.sleep(120)
            }
            // pathFrom(intent) is evaluated when this posted block runs, so an intent replaced by
            // onNewIntent before then is used.
            main.post { web.loadUrl("${NodeRuntime.BASE}${pathFrom(intent)}") }
        }
    }

    /**
     * Only paths starting with "/" are accepted. For example, "/movies/1" is kept, while
     * "movies/1" or a missing extra gives "/".
     */
    private fun pathFrom(intent: Intent?): String =
        intent?.getStringExtra(EXTRA_PATH)?.takeIf { it.startsWith("/") } ?: "/"

    // A new intent with a path navigates the WebView, or is kept for the first load.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.getStringExtra(EXTRA_PATH)?.takeIf { it.startsWith("/") }?.let { path ->
            if (player != null) closePlayer()
            // Before the first load finishes, the intent is stored for waitForServer's posted load
            // to read instead.
            if (pageLoaded) web.loadUrl("${NodeRuntime.BASE}$path")
            else setIntent(intent)
        }
    }

    // Reveal the WebView only once BOTH the intro and the page are done.
    // The intro then exits and is detached.
    private fun maybeReveal() {
        // Called from both the intro callback and onPageFinished; only the call that finds the
        // entry ready acts.
        if (entry.ready) {
            web.visibility = View.VISIBLE
            web.requestFocus()
            // intro is cleared before exit starts so a later call cannot exit it twice. The view
            // is removed from its parent only in the exit callback.
            intro?.let { v -> intro = null; v.exit { (v.parent as? FrameLayout)?.removeView(v) } }
        }
    }

    // Back closes an open player first. Otherwise the page gets an Escape key;
    // on the dashboard with no modal open, or when nothing handles it and there
    // is no history, the activity finishes.
    private fun back() {
        // While video is showing, Back ends playback and reports done to the page.
        if (playerView.visibility == View.VISIBLE) { stopPlayer(); return }
        if (!pageLoaded) { finish(); return }
        // evaluateJavascript delivers the script's result JSON-encoded, hence the quote trim
        // below. A 'handled' result does nothing further.
        web.evaluateJavascript(
            """(function(){
                var modal = document.querySelector('[data-modal-open], .saver');
                if (location.pathname === '/' && !modal) return 'exit';
                var e = new KeyboardEvent('keydown', {key: 'Escape', bubbles: true, cancelable: true});
                (document.activeElement || document.body).dispatchEvent(e);
                return e.defaultPrevented ? 'handled' : 'unhandled';
            })()"""
        ) { result ->
            when (result.trim('"')) {
                "exit" -> finish()
                "unhandled" -> if (web.canGoBack()) web.goBack() else finish()
            }
        }
    }

    private fun startPlayer(opts: JSONObject) {
        // While an update installs, playback is refused and the page is told the session ended
        // without finishing or advancing.
        if (AppUpdater.installing) {
            Toast.makeText(this, "App update is being installed. Try playback again once it finishes.", Toast.LENGTH_LONG).show()
            js("window.cilltvNative && cilltvNative.done({ended: false, next: false})")
            return
        }
        // Any earlier session is released first, which also cancels its ticker, so at most one
        // ExoPlayer exists.
        releasePlayer()
        // A fresh journal per session receives the saved progress events.
        journal = TrackingJournal(this, opts)
        val httpFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setUserAgent("CillTV/${BuildConfig.VERSION_NAME}")
            .setConnectTimeoutMs(20_000).setReadTimeoutMs(30_000)
        opts.optJSONObject("headers")?.let { h ->
            val headers = LinkedHashMap<String, String>()
            // Every key of the headers object is read as a string and sent with each HTTP request
            // from this factory.
            for (key in h.keys().asSequence()) headers[key] = h.getString(key)
            httpFactory.setDefaultRequestProperties(headers)
        }
        // Choose only the audio language from the request; no text track is
        // selected by default.
        val audioLang = opts.optString("audioLang", "en")
        val trackSelector = DefaultTrackSelector(this)
        trackSelector.setParameters(
            trackSelector.buildUponParameters()
                .setPreferredAudioLanguage(audioLang)
                .setPreferredTextLanguage(null)
                .setSelectUndeterminedTextLanguage(false)
                .build()
        )
        val renderers = DefaultRenderersFactory(this)
            .setEnableDecoderFallback(true)
        val exo = ExoPlayer.Builder(this, renderers)
            .setTrackSelector(trackSelector)
            .setMediaSourceFactory(DefaultMediaSourceFactory(httpFactory))
            // Live streams use short buffers; on-demand buffers further ahead.
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                        if (opts.optBoolean("live")) 1_000 else 20_000,
                        if (opts.optBoolean("live")) 8_000 else 90_000,
                        if (opts.optBoolean("live")) 500 else 1_000,
                        if (opts.optBoolean("live")) 1_000 else 2_500,
                    )
                    .build()
            )
            .setSeekBackIncrementMs(10_000)
            .setSeekForwardIncrementMs(10_000)
            .build()
        val subs = opts.optJSONArray("subs")?.let { arr ->
            (0 until arr.length()).map { i ->
                val c = arr.getJSONObject(i)
                // Each subtitle entry must have a url (getString), while lang and label default to
                // empty strings; all entries are treated as WebVTT.
                MediaItem.SubtitleConfiguration.Builder(Uri.parse(c.getString("url")))
                    .setMimeType(MimeTypes.TEXT_VTT).setLanguage(c.optString("lang"))
                    .setLabel(c.optString("label")).build()
            }
        }.orEmpty()
        val title = opts.optString("title")
        val subtitle = opts.optString("subtitle")

        // Captured by the listener, so the count lasts for the whole session. With the
        // post-increment, errors seen at counts 0, 1 and 2 are retried, and the fourth
        // behind-window error is reported.
        var liveWindowRecoveries = 0
        exo.setMediaItem(
            MediaItem.Builder()
                .setUri(opts.getString("url"))
                .setMimeType(opts.optString("mime").ifBlank { null })
                .setLiveConfiguration(
                    MediaItem.LiveConfiguration.Builder()
                        .setTargetOffsetMs(6_000)
                        .build()
                )
                .setSubtitleConfigurations(subs)
                .setMediaMetadata(MediaMetadata.Builder().setTitle(title).setSubtitle(subtitle).build())
                .build(),
            if (opts.optBoolean("live")) C.TIME_UNSET
            else (opts.optDouble("start", 0.0) * 1000).toLong()
        )

        exo.addListener(object : Player.Listener {
            // Report "start" once on first playback, and "pause" only when the
            // player is ready but no longer asked to play.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying && !playStarted) { playStarted = true; progress("start") }
                else if (!isPlaying && exo.playbackState == Player.STATE_READY && !exo.playWhenReady) progress("pause")
            }
            override fun onRenderedFirstFrame() {
                Log.i(TAG, "Native video rendered its first frame")
            }
            override fun onPlaybackStateChanged(state: Int) {
                Log.i(TAG, "Native player state=$state position=${exo.currentPosition} buffered=${exo.bufferedPosition} playing=${exo.isPlaying}")
                // A natural end goes through stopPlayer, which sends a final "stop" progress and
                // done with ended true.
                if (state == Player.STATE_ENDED) stopPlayer(ended = true)
            }
            override fun onPlayerError(error: PlaybackException) {
                // Falling behind the live window is retried a few times at the live edge.
                if (opts.optBoolean("live") &&
                    error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW && liveWindowRecoveries++ < 3) {
                    Log.w(TAG, "Live window moved; returning to live edge")
                    // Seeking to the default position returns to the live edge, and prepare is
                    // needed again after an error.
                    exo.seekToDefaultPosition(); exo.prepare(); exo.playWhenReady = true
                    return
                }
                Log.e(TAG, "playback error", error)
                // For example, ERROR_CODE_IO_BAD_HTTP_STATUS becomes "io bad http status".
                val label = error.errorCodeName.removePrefix("ERROR_CODE_").lowercase().replace('_', ' ')
                val message = "The TV couldn’t play this file ($label). Try another source."
                // The error path sends no "stop" progress; done carries the message instead of
                // ended/next flags.
                closePlayer()
                js("window.cilltvNative && cilltvNative.done(${JSONObject().put("error", message)})")
            }
        })
        exo.prepare()
        exo.playWhenReady = true
        player = exo
        playStarted = false
        // Session state is set after prepare, alongside the title strip texts the controller
        // reveals.
        playHasNext = opts.optBoolean("hasNext")
        playerTitle.text = title
        playerSub.text = subtitle
        playerView.player = exo
        playerView.visibility = View.VISIBLE
        playerView.requestFocus()
        // The WebView is hidden and paused while video plays; playbackActive publishes that state
        // through the companion.
        web.visibility = View.INVISIBLE
        playbackActive = true
        web.onPause()
        // The first heartbeat comes 10 s in.
        main.postDelayed(ticker, 10_000)
    }

    private fun progress(event: String) {
        val p = player ?: return
        val duration = p.duration
        // An unknown (negative C.TIME_UNSET) or zero duration skips both the page report and the
        // journal, so such streams send no progress.
        if (duration <= 0) return
        // Positions go out in seconds; for example, 90500 ms of 3600000 ms is reported as 90.5 of
        // 3600.0.
        js("window.cilltvNative && cilltvNative.progress(${p.currentPosition / 1000.0}, ${duration / 1000.0}, '$event')")
        // A failed save is only logged, so journal problems do not interrupt playback.
        try { journal?.save(p.currentPosition / 1000.0, duration / 1000.0, event) }
        catch (e: Exception) { Log.w(TAG, "playback progress not saved", e) }
    }

    // Progress heartbeat every 10 s while playing.
    private val ticker = object : Runnable {
        // Reschedules itself even while paused; only releasePlayer's removeCallbacks stops it.
        override fun run() { if (player?.isPlaying == true) progress("tick"); main.postDelayed(this, 10_000) }
    }

    private fun stopPlayer(ended: Boolean = false, next: Boolean = false) {
        // Progress must be sent before closePlayer, because afterwards player is null and progress
        // returns early.
        progress("stop")
        closePlayer()
        js("window.cilltvNative && cilltvNative.done({ended: $ended, next: $next})")
    }

    /**
     * Undoes the view swap made by startPlayer, without telling the page anything.
     */
    private fun closePlayer() {
        releasePlayer()
        playerView.visibility = View.GONE
        playerInfo.visibility = View.GONE
        web.onResume()
        web.visibility = View.VISIBLE
        web.requestFocus()
    }

    private fun releasePlayer() {
        playbackActive = false
        main.removeCallbacks(ticker)
        // The view is detached before the player is released.
        playerView.player = null
        player?.release()
        player = null
    }

    /**
     * Fire-and-forget: the result of the script is ignored.
     */
    private fun js(code: String) { web.evaluateJavascript(code, null) }

    // While the controller is hidden: Left/Right seek ten seconds, Enter/Center
    // toggles pause, and both reveal the controller. Media-next advances when
    // the episode has a successor.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val p = player ?: return super.dispatchKeyEvent(event)
        // Only key-down events reach the custom handling, and only while the video view is
        // showing.
        if (playerView.visibility != View.VISIBLE || event.action != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event)
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // With the controller fully shown, arrows move focus within its buttons instead of
                // seeking.
                if (playerView.isControllerFullyVisible) return super.dispatchKeyEvent(event)
                // Uses the 10 s seek increments set on the builder.
                if (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) p.seekBack() else p.seekForward()
                playerView.showController()
                return true
            }
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                if (playerView.isControllerFullyVisible) return super.dispatchKeyEvent(event)
                // Toggling playWhenReady pauses or resumes, and onIsPlayingChanged then reports
                // "pause" when appropriate.
                p.playWhenReady = !p.playWhenReady
                playerView.showController()
                return true
            }
            // Without a successor, media-next falls through to default handling.
            KeyEvent.KEYCODE_MEDIA_NEXT -> if (playHasNext) {
                stopPlayer(next = true)
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private inner class Bridge {
        /**
         * These three return values directly on the bridge thread.
         */
        @JavascriptInterface fun autoUpdate(): Boolean = updater.enabled()
        @JavascriptInterface fun setAutoUpdate(enabled: Boolean) { updater.setEnabled(enabled) }
        @JavascriptInterface fun updateStatus(): String = updater.report()
        @JavascriptInterface fun allowUpdates() {
            main.post { startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:$packageName"))) }
        }
        @JavascriptInterface fun checkUpdate() {
            main.post { updater.check(true) }
        }
        @JavascriptInterface fun caps(): String = Caps.json(this@MainActivity)
        /**
         * The JSON is parsed inside the posted block, so a parse failure happens on the main
         * thread.
         */
        @JavascriptInterface fun play(json: String) { main.post { startPlayer(JSONObject(json)) } }
        @JavascriptInterface fun exit() { main.post { finish() } }
    }

    private inner class Client : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
            if (req.url.host == "127.0.0.1") return false
            // Links leaving the local server are handed to another app.
            try { startActivity(Intent(Intent.ACTION_VIEW, req.url)) }
            catch (_: Exception) { Log.w(TAG, "no app for ${req.url.scheme}") }
            // Non-local links are never loaded in the WebView, even when no app could open them.
            return true
        }
        override fun onPageFinished(view: WebView, url: String) {
            // Only the first finished load is reported; later navigations do not touch the entry.
            if (!pageLoaded) { pageLoaded = true; entry.page(round); maybeReveal() }
        }
        // A dead renderer recreates the activity.
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            Log.e(TAG, "WebView renderer gone (crash=${detail.didCrash()}); recreating")
            // recreate passes saved state to the new instance, so it skips the intro. Returning
            // true tells the WebView the app handled the loss of its renderer.
            recreate()
            return true
        }
    }
}
