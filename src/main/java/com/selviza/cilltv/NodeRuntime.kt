/*
 * Starts an embedded Node server once per process on its own thread, listening on a fixed loopback
 * port. The server bundle is extracted from the app assets into app storage only when its version
 * marker differs. Configuration reaches the script through process environment variables, which
 * are set before the blocking native launch. When Node exits, the thread schedules an activity
 * relaunch if the UI is showing and then kills the process. isUp lets callers poll whether the
 * port accepts connections.
 */
package com.selviza.cilltv

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Process
import android.system.Os
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.zip.ZipInputStream

object NodeRuntime {
    private const val TAG = "cilltv"
    const val PORT = 7790
    const val BASE = "http://127.0.0.1:$PORT"
    /**
     * Guarded by the synchronized start and never reset, because the process dies once Node exits.
     */
    private var started = false

    /**
     * Runs on first access to the object, so the libraries are loaded before the external
     * startNode can be called.
     */
    init {
        System.loadLibrary("node")
        System.loadLibrary("native-lib")
    }

    @Synchronized
    fun start(context: Context) {
        if (started) return
        // The flag is set before the thread is spawned, so a second call made during startup
        // returns at once.
        started = true
        val appContext = context.applicationContext
        // Node runs on its own thread with a 32 MB stack.
        Thread(null, {
            val bundle = unpack(appContext)
            val data = File(appContext.filesDir, "data").apply { mkdirs() }
            val tmp = File(appContext.cacheDir, "cilltv").apply { mkdirs() }

            val env = mutableMapOf(
                "CILLTV_STANDALONE" to "1",
                "CILLTV_BROWSER_PORT" to BrowserTransport.start(appContext).toString(),
                "CILLTV_MEDIA_TRANSPORT" to NativeMediaTransport.start(appContext),
                "CILLTV_UI_PROFILE" to BuildConfig.UI_PROFILE,
                "PORT" to PORT.toString(),
                "HOST" to "127.0.0.1",
                "ORIGIN" to BASE,
                "BODY_SIZE_LIMIT" to "1M",
                "CILLTV_DATA" to data.path,
                "CILLTV_TMP" to tmp.path,
                "TMPDIR" to appContext.cacheDir.path,
                // Give the server a valid HOME inside app-private storage.
                "HOME" to appContext.filesDir.path,
                "PATH" to "/system/bin:/system/xbin",
            )
            // Extra CA certificates shipped with the server bundle, if present.
            val serverCa = File(bundle, "ca.pem")
            if (serverCa.exists()) env["NODE_EXTRA_CA_CERTS"] = serverCa.path
            // The overwrite flag is true, so earlier values in the process environment are
            // replaced; this must finish before startNode so Node sees the values at startup.
            for ((name, value) in env) Os.setenv(name, value, true)

            Log.i(TAG, "starting node")
            // The first element stands in for the program name; the heap is capped at 256 MB.
            val code = startNode(arrayOf("node", "--max-old-space-size=256", File(bundle, "build/index.js").path))
            Log.e(TAG, "node exited with $code; restarting app")
            // Node cannot be started again in this process, so the process is
            // killed and the activity relaunched.
            val pendingIntent = PendingIntent.getActivity(
                appContext,
                0,
                Intent(appContext, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // Only relaunch the UI if the activity is currently visible.
            if (MainActivity.visible) {
                val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // The RTC alarm fires 800 ms after now, after the process kill, and does not wake
                // a sleeping device.
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 800, pendingIntent)
            }
            Process.killProcess(Process.myPid())
        }, "node", 32 * 1024 * 1024).start()
    }

    private fun unpack(ctx: Context): File {
        val dest = File(ctx.filesDir, "nodeapp")
        val version = ctx.assets.open("nodeapp.version").bufferedReader().use { it.readText().trim() }
        val marker = File(dest, ".version")
        // The strings are compared exactly; the marker is written only after a full extraction, so
        // an interrupted unpack leaves no marker and is redone next start.
        if (marker.exists() && marker.readText() == version) return dest
        dest.deleteRecursively()
        dest.mkdirs()
        // The trailing separator keeps a sibling path such as nodeapp2 from passing the prefix
        // check.
        val canon = dest.canonicalPath + File.separator
        ctx.assets.open("nodeapp.zip").buffered().use { bin ->
            ZipInputStream(bin).use { zin ->
                while (true) {
                    val e = zin.nextEntry ?: break
                    val out = File(dest, e.name)
                    // Entries whose resolved path leaves the destination, such as ones with "..",
                    // are skipped.
                    if (!out.canonicalPath.startsWith(canon)) continue
                    if (e.isDirectory) out.mkdirs()
                    else {
                        out.parentFile?.mkdirs()
                        // copyTo reads only up to the end of the current entry.
                        out.outputStream().use { zin.copyTo(it) }
                    }
                }
            }
        }
        marker.writeText(version)
        Log.i(TAG, "unpacked server bundle $version")
        return dest
    }

    // Checks whether the server accepts connections on its port.
    fun isUp(): Boolean = try {
        // Waits at most 250 ms; a refused connection or timeout ends in the catch.
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", PORT), 250) }
        true
    } catch (_: IOException) {
        false
    }

    // Runs node on the calling thread until it exits and returns its exit code.
    private external fun startNode(args: Array<String>): Int
}
