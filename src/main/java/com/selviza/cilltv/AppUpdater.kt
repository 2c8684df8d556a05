/*
 * Looks for a newer build of this app on a configured HTTPS server, downloads and verifies the
 * APK, then hands it to Android's PackageInstaller. The work alternates between threads. check
 * starts on the caller's thread. The manifest fetch, download and checks run on the single worker
 * executor. A post to the main handler then re-checks idle() and permissions. The worker writes
 * the APK into an install session, and commitInstall commits it on the main thread. The busy flag
 * blocks overlapping runs and is cleared by whichever step ends the run. status is volatile
 * because both threads write it, and report lets the shared resultStatus override it.
 */
package com.selviza.cilltv

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * idle is asked three times: before the check, before the install session is prepared, and again
 * just before commit.
 */
class AppUpdater(private val activity: Activity, private val idle: () -> Boolean) {
    /**
     * Holds the enabled setting and the time of the last check.
     */
    private val prefs = activity.getSharedPreferences("updates", Activity.MODE_PRIVATE)
    /**
     * Being single-threaded keeps the download and the session write in order; close interrupts
     * whatever is running.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var busy = false
    @Volatile var status = "Waiting for idle update check"; private set
    /**
     * resultStatus wins once set; check resets it to null when a new run starts.
     */
    fun report() = resultStatus ?: status
    fun close() { executor.shutdownNow() }
    fun enabled() = prefs.getBoolean(KEY_ENABLED, true)
    fun setEnabled(value: Boolean) = prefs.edit().putBoolean(KEY_ENABLED, value).apply()

    // Only plain HTTPS without credentials, and no redirects followed
    private fun connection(url: URL): HttpsURLConnection {
        // A failed require throws IllegalArgumentException, which the worker's catch turns into
        // "Update unavailable".
        require(url.protocol == "https" && url.userInfo == null)
        return (url.openConnection() as HttpsURLConnection).also {
            it.connectTimeout = 8_000
            it.readTimeout = 15_000
            // With redirects off, a 3xx response fails the HTTP_OK check.
            it.instanceFollowRedirects = false
        }
    }

    fun check(manual: Boolean = false) {
        // A manual check ignores the enabled setting, because && binds tighter than ||; only a
        // manual check that finds the app busy playing gets a status message.
        if (busy || installing || !idle() || !manual && !enabled()) {
            if (manual && !idle()) status = "Update deferred until playback ends"
            return
        }
        val base = BuildConfig.UPDATE_BASE_URL.trimEnd('/')
        if (base.isEmpty()) {
            status = "Update server not configured"
            return
        }
        // Automatic checks run at most once every six hours
        if (!manual && System.currentTimeMillis() - prefs.getLong(KEY_CHECKED, 0) < 21_600_000) return
        busy = true
        resultStatus = null
        // The timestamp is saved before any network work, so a failed automatic check also waits
        // six hours.
        prefs.edit().putLong(KEY_CHECKED, System.currentTimeMillis()).apply()
        status = "Checking for updates"
        executor.execute {
            // The file lives in cacheDir and is deleted on every path that ends the run.
            val apk = File(activity.cacheDir, "update.apk")
            try {
                // trimEnd above means a base ending in a slash still yields a single separator
                // before the profile.
                val manifestUrl = URL("$base/${BuildConfig.UI_PROFILE}/latest.json")
                val manifest = connection(manifestUrl)
                val body = try {
                    require(manifest.responseCode == HttpURLConnection.HTTP_OK)
                    manifest.inputStream.use { input -> ByteArrayOutputStream().also { output ->
                        val buffer = ByteArray(4096); var total = 0
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break; total += count
                            // The check comes before the write, so at most 16384 bytes are
                            // buffered; a larger body throws.
                            require(total <= MAX_MANIFEST)
                            output.write(buffer, 0, count)
                        }
                    }.toByteArray()}
                } finally { manifest.disconnect() }
                val value = JSONObject(body.toString(Charsets.UTF_8))
                val version = value.getLong("versionCode")
                if (version <= BuildConfig.VERSION_CODE) {
                    status = "App is up to date"
                    main.post { busy = false }; return@execute
                }
                // The APK must come from the same host and port as the manifest
                val apkUrl = URL(manifestUrl, value.getString("url"))
                require(apkUrl.host == manifestUrl.host && apkUrl.port == manifestUrl.port)
                val size = value.getLong("size")
                // The size must be between 1 and 250,000,000 bytes.
                require(size in 1..MAX_APK)
                val expected = value.getString("sha256")
                // Only lowercase hex is accepted, matching the "%02x" output compared below.
                require(Regex("[a-f0-9]{64}").matches(expected))
                status = "Downloading update"
                val download = connection(apkUrl)
                val hash = MessageDigest.getInstance("SHA-256")
                try {
                    require(download.responseCode == HttpURLConnection.HTTP_OK)
                    download.inputStream.use { input -> FileOutputStream(apk).use { output ->
                        val buffer = ByteArray(65_536); var total = 0L
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            // Abort the download as soon as the app is no longer idle
                            require(!MainActivity.playbackActive && MainActivity.visible && (manual || enabled()))
                            total += count; require(total <= size)
                            output.write(buffer, 0, count); hash.update(buffer, 0, count)
                        }
                        // Together with the per-chunk limit, the file must be exactly the size the
                        // manifest gave.
                        require(total == size)
                    }}
                } finally { download.disconnect() }
                // Each digest byte becomes two lowercase hex digits, giving 64 characters for
                // SHA-256.
                require(hash.digest().joinToString("") { "%02x".format(it) } == expected)
                val pm = activity.packageManager
                // A null result means Android could not parse the file as an APK.
                val archive = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)
                    ?: throw IllegalStateException("Invalid APK")
                val installed = pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                // The downloaded APK's package name and version code must match both this app and
                // the manifest.
                require(archive.packageName == activity.packageName && archive.longVersionCode == version)
                // The update must be signed with the same keys as the installed app
                val installedKeys = installed.signingInfo!!.apkContentsSigners.map { it.toCharsString() }.toSet()
                val archiveKeys = archive.signingInfo!!.apkContentsSigners.map { it.toCharsString() }.toSet()
                require(archiveKeys == installedKeys)
                main.post {
                    try {
                        // The download can take a while, so the idle state is checked again here
                        // on the main thread.
                        if (!idle() || !manual && !enabled()) {
                            status = "Update deferred until playback ends"; return@post
                        }
                        // Without this permission no session is created; the user must grant it
                        // and check again.
                        if (!pm.canRequestPackageInstalls()) {
                            status = "Allow CillTV to install updates in Android settings, then check again"
                            return@post
                        }
                        status = "Preparing installation"
                        executor.execute {
                            var session = -1
                            try {
                                val installer = pm.packageInstaller
                                val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                                    setAppPackageName(activity.packageName)
                                    // On Android 12 and later, the session asks to install without
                                    // a user prompt.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                                }
                                session = installer.createSession(params)
                                installer.openSession(session).use { active ->
                                    active.openWrite("base.apk", 0, apk.length()).use { out ->
                                        apk.inputStream().use { it.copyTo(out) }
                                        // fsync flushes the written bytes before the session
                                        // stream is closed.
                                        active.fsync(out)
                                    }
                                }
                                val installedSession = session
                                // The commit is done through the main thread so that commitInstall
                                // can check idle() once more.
                                main.post { commitInstall(manual, installer, installedSession) }
                            } catch (_: Exception) {
                                if (session >= 0) runCatching { pm.packageInstaller.abandonSession(session) }
                                status = "Update installation failed; try again"
                                main.post { busy = false }
                            } finally {
                                // Once its bytes are in the session, or the write has failed, the
                                // cached APK is no longer needed.
                                apk.delete()
                            }
                        }
                    } finally { if (status != "Preparing installation") { apk.delete(); busy = false } }
                }
            } catch (_: Exception) {
                apk.delete(); status = "Update unavailable; try again later"
                main.post { busy = false }
            }
        }
    }

    private fun commitInstall(manual: Boolean, installer: PackageInstaller, session: Int) {
        // This is the last idle check; the abandoned session releases the bytes already written.
        if (!idle() || !manual && !enabled()) {
            installer.abandonSession(session)
            status = "Update deferred until playback ends"
            busy = false
            return
        }
        // Using the session id as the request code gives each session its own PendingIntent;
        // FLAG_MUTABLE lets the installer add its result extras.
        val result = PendingIntent.getBroadcast(
            activity, session, Intent(activity, UpdateResult::class.java),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // installing stays true after a successful commit, and check refuses to run while it is
        // set.
        installing = true
        try {
            installer.openSession(session).use { it.commit(result.intentSender) }
        } catch (_: Exception) {
            runCatching { installer.abandonSession(session) }
            installing = false
            status = "Update installation failed; try again"
            busy = false
            return
        }
        // busy is cleared here, but installing remains set.
        status = "Update submitted to Android"
        busy = false
    }

    companion object {
        private const val KEY_ENABLED = "enabled"
        private const val KEY_CHECKED = "checked"
        /**
         * 16 KiB cap on the manifest body.
         */
        private const val MAX_MANIFEST = 16 * 1024
        private const val MAX_APK = 250_000_000L
        @Volatile var installing = false
        @Volatile var resultStatus: String? = null
    }
}
