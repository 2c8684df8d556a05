/*
 * Tests NodeRuntime's private unpack(Context) by reflection. It is fed a context whose
 * AssetManager sees only a built APK-style zip holding assets/nodeapp.version and
 * assets/nodeapp.zip. The tests check that unpack returns its destination folder and writes
 * .version there. They also check that it extracts again only when the version changes, deletes
 * leftovers from the older version, and skips entries whose paths lead out of the bundle folder.
 */
package com.selviza.cilltv

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NodeRuntimeTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * unpack is private, so it is called through reflection with NodeRuntime as the receiver.
     */
    private val unpack = NodeRuntime::class.java.getDeclaredMethod("unpack", Context::class.java)
        .apply { isAccessible = true }

    private fun zip(file: File, entries: Map<String, String>) = file.also {
        ZipOutputStream(it.outputStream()).use { out ->
            for ((name, text) in entries) { out.putNextEntry(ZipEntry(name)); out.write(text.toByteArray()) }
        }
    }

    /** The app context with assets holding only the given bundle. */
    private fun withBundle(version: String, entries: Map<String, String>): Context {
        // The bundle is zipped first and then copied whole into the outer APK as an asset.
        val bundle = zip(File(app.cacheDir, "nodeapp.zip"), entries)
        val apk = File(app.cacheDir, "assets.apk")
        ZipOutputStream(apk.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("assets/nodeapp.version")); out.write("$version\n".toByteArray())
            out.putNextEntry(ZipEntry("assets/nodeapp.zip")); out.write(bundle.readBytes())
        }
        // The constructor and addAssetPath are reflected because they are not public API.
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
        // Only getAssets is overridden; files and cache dirs still come from the app.
        return object : ContextWrapper(app) { override fun getAssets() = assets }
    }

    @Test
    fun unpacksAgainOnlyWhenTheVersionChanges() {
        val dest = unpack.invoke(NodeRuntime, withBundle("1", mapOf("build/index.js" to "one"))) as File
        assertEquals("one", File(dest, "build/index.js").readText())
        assertEquals("1", File(dest, ".version").readText())

        // Same version with new content: the extracted file keeps its old text.
        unpack.invoke(NodeRuntime, withBundle("1", mapOf("build/index.js" to "changed")))
        assertEquals("one", File(dest, "build/index.js").readText())

        // A file left over from version 1 must be removed when version 2 is unpacked.
        val stale = File(dest, "build/stale.js").apply { writeText("old") }
        unpack.invoke(NodeRuntime, withBundle("2", mapOf("build/index.js" to "two")))
        assertEquals("two", File(dest, "build/index.js").readText())
        assertEquals("2", File(dest, ".version").readText())
        assertFalse(stale.exists())
    }

    @Test
    fun skipsEntriesOutsideTheBundleFolder() {
        // Both escaping entries normalise to paths outside the destination; the second climbs out
        // of build and the bundle folder into a sibling nodeapp2.
        val dest = unpack.invoke(NodeRuntime, withBundle("1", mapOf(
            "../escaped.js" to "out", "build/../../nodeapp2/x.js" to "out", "build/index.js" to "in"))) as File
        assertTrue(File(dest, "build/index.js").exists())
        assertFalse(File(app.filesDir, "escaped.js").exists())
        assertFalse(File(app.filesDir, "nodeapp2/x.js").exists())
    }
}
