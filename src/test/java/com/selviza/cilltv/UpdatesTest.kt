/*
 * Tests AppUpdater and the UpdateResult receiver against a local HTTPS update server. Before each
 * test, serve() starts the server, makes HttpsURLConnection trust its certificate, shows an
 * activity and signs the installed package with the update's key. It also allows installs and
 * offers the fixture APK. Each test then changes the manifest through offer or the bytes through
 * served, runs one check at a time on a fresh updater, or broadcasts installer results straight to
 * UpdateResult. stop() clears the static flags the tests change.
 */
package com.selviza.cilltv

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.SigningInfo
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The fixture APK; served starts as the same bytes and may be swapped for altered ones while
     * the manifest still describes the original.
     */
    private val apk = File("target/test-fixtures/update.apk").readBytes()
    private var served = apk
    private var manifest = JSONObject()
    private lateinit var server: HttpsServer
    private lateinit var activity: Activity

    /** The update server, at the update host as the tests' hosts file routes it, trusted by the app. */
    @Before
    fun serve() {
        // One keystore, under the password changeit, gives both the server's key and the client's
        // trust anchors.
        val keys = KeyStore.getInstance("PKCS12").apply { File("target/test-fixtures/update.p12").inputStream().use { load(it, "changeit".toCharArray()) } }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, "changeit".toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers, null)
        }
        // A JVM-wide default, so each HttpsURLConnection made after this trusts the server's
        // certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        // Port 443 is the HTTPS default, so an https URL without a port reaches this server.
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/chromecast/latest.json") { ex ->
                val body = manifest.toString().toByteArray(); ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            createContext("/update.apk") { ex -> ex.sendResponseHeaders(200, served.size.toLong()); ex.responseBody.use { it.write(served) } }
            start()
        }
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // With visible false, a check ends in "Update unavailable", as the second test shows.
        MainActivity.visible = true
        // The installed app is signed with the update's key.
        val signer = keys.getCertificate("update").encoded
        // Replaces the package record so its signing info carries the certificate that signed the
        // fixture.
        shadowOf(app.packageManager).installPackage(app.packageManager.getPackageInfo(app.packageName, 0).apply {
            signingInfo = SigningInfo(android.content.pm.SigningDetails(arrayOf(android.content.pm.Signature(signer)), 1))
        })
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        offer()
    }

    @After
    fun stop() {
        server.stop(0)
        // These are static and would otherwise carry into the next test.
        MainActivity.visible = false
        AppUpdater.installing = false
        AppUpdater.resultStatus = null
    }

    /**
     * The defaults describe the fixture exactly: version 404 563, a path on this server, its byte
     * count and its SHA-256 in lowercase hex.
     */
    private fun offer(version: Long = 404_563, url: String = "/update.apk", size: Int = apk.size,
                      sha256: String = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }) {
        manifest = JSONObject().put("versionCode", version).put("url", url).put("size", size).put("sha256", sha256)
    }

    /** One check by a new updater, run until its status settles. */
    private fun check(manual: Boolean = true, idle: () -> Boolean = { true }): String {
        val updater = AppUpdater(activity, idle)
        updater.check(manual)
        // Returns once the status leaves the three in-progress values; a check that never settles
        // fails waitUntil after 30 s.
        waitUntil { updater.status !in setOf("Checking for updates", "Downloading update", "Preparing installation") }
        return updater.status
    }

    @Test
    fun installsANewerSignedUpdate() {
        assertEquals("Update submitted to Android", check())
        // The downloaded copy in the cache is gone once the install session is submitted.
        assertFalse(File(app.cacheDir, "update.apk").exists())
        // Robolectric's installer answers a commit at once, but without a status; Android's answer:
        result(PackageInstaller.STATUS_SUCCESS)
        assertFalse(AppUpdater.installing)
        // resultStatus is static, so a new updater's report reads what the receiver stored.
        assertEquals("Update installed", AppUpdater(activity) { true }.report())
    }

    @Test
    fun refusesWhatItCannotTrustOrInstallNow() {
        val unavailable = "Update unavailable; try again later"
        // One below the default offer, and expected not to count as newer.
        offer(version = 404_562)
        assertEquals("App is up to date", check())
        // Five refusals: a wrong digest, a size one byte over or under, a URL on another host, and
        // bytes that no longer match the digest; none may leave a download behind.
        for (bad in listOf({ offer(sha256 = "0".repeat(64)) }, { offer(size = apk.size + 1) }, { offer(size = apk.size - 1) },
            { offer(url = "https://other.example/update.apk") }, { offer(); served = apk.copyOf().also { it[100] = 1 } })) {
            bad()
            assertEquals(unavailable, check())
            assertFalse(File(app.cacheDir, "update.apk").exists())
        }
        // Restores the matching manifest and bytes for the checks that follow.
        offer(); served = apk
        // Everything verifies, but the idle callback answers false.
        assertEquals("Update deferred until playback ends", check(idle = { false }))
        MainActivity.visible = false
        assertEquals(unavailable, check())
        MainActivity.visible = true
        // With install permission withdrawn, every later check in this test stops at the settings
        // prompt.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        assertEquals("Allow CillTV to install updates in Android settings, then check again", check())

        // Automatic checks wait six hours after the last, and only while enabled.
        assertEquals("Waiting for idle update check", check(manual = false))
        // A checked time of 0 lies far in the past, but enabled false still keeps automatic checks
        // waiting; commit writes before the next check reads.
        app.getSharedPreferences("updates", 0).edit().putLong("checked", 0).putBoolean("enabled", false).commit()
        assertEquals("Waiting for idle update check", check(manual = false))
        AppUpdater(activity) { true }.setEnabled(true)
        // Re-enabled, with the time still 0, an automatic check now proceeds to the permission
        // step.
        assertEquals("Allow CillTV to install updates in Android settings, then check again", check(manual = false))
    }

    private fun result(status: Int, prompt: Intent? = null, session: Int = -1) {
        // An explicit intent to UpdateResult with the extras of a PackageInstaller status; the
        // session defaults to -1 and the prompt to null.
        app.sendBroadcast(Intent(app, UpdateResult::class.java).putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, session).putExtra(Intent.EXTRA_INTENT, prompt))
        // A single idle pass of the main looper, which delivers the broadcast.
        waitUntil { true }
    }

    @Test
    fun updateResultPromptsOrDefers() {
        // Sets the state left by a committed install.
        AppUpdater.installing = true
        val prompt = Intent("android.content.pm.action.CONFIRM_INSTALL")
        result(PackageInstaller.STATUS_PENDING_USER_ACTION, prompt)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(prompt.action, started.action)
        // The prompt is started from a non-activity context, which needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(AppUpdater.installing)
        assertEquals("Confirm update installation in Android", AppUpdater.resultStatus)

        // A pending result without a prompt intent ends the install.
        result(PackageInstaller.STATUS_PENDING_USER_ACTION)
        assertFalse(AppUpdater.installing)
        assertEquals("Android did not supply an installation confirmation", AppUpdater.resultStatus)

        val installer = app.packageManager.packageInstaller
        // A real session, so the deferral has one to drop.
        val session = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        MainActivity.playbackActive = true
        result(PackageInstaller.STATUS_PENDING_USER_ACTION, prompt, session)
        MainActivity.playbackActive = false
        assertEquals("Update deferred until app is idle", AppUpdater.resultStatus)
        // The deferral abandoned the session named in the result, leaving none.
        assertTrue(installer.allSessions.isEmpty())

        result(PackageInstaller.STATUS_FAILURE)
        assertEquals("Update was not installed; check again to retry", AppUpdater.resultStatus)
    }
}
