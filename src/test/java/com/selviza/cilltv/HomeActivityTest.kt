package com.selviza.cilltv

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        .setClassName(RuntimeEnvironment.getApplication(), HomeActivity::class.java.name)

    @Test
    fun showsTheLocalServersFeed() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java, home).setup().get()
        val root = activity.window.decorView
        waitUntil(60) { "Harbour Lights" in texts(root) }
        val shown = texts(root)
        assertTrue(shown.toString(), shown.containsAll(listOf("2024 · Drama · 1h 52m", "Up Next", "Episode 1 · The Coast Line", "Apps")))
    }
}
