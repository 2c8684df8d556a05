/*
 * Checks IntroView's timeline on a paused animation clock. The intro sound, registered with
 * ShadowMediaPlayer so that it can prepare, must be playing from the raw resource right after the
 * view is attached. The ready callback must fire exactly once, after about 2.27 s and by about
 * 2.52 s. An exit callback must fire between 400 and 700 ms after exit() is called, and ready must
 * not fire again.
 */
package com.selviza.cilltv

import android.app.Activity
import android.media.MediaPlayer
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class IntroViewTest {
    @Test
    fun playsTheIntroSoundThenReportsReadyAndExits() {
        // Frames come only as the test advances the clock, which moves past the frame times that
        // earlier tests left on this thread's animation clock.
        ShadowChoreographer.setPaused(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // ShadowMediaPlayer only prepares sources it knows about; MediaInfo(100, 0) gives a 100 ms
        // clip that prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("android.resource://${activity.packageName}/${R.raw.intro}"),
            ShadowMediaPlayer.MediaInfo(100, 0))
        var ready = 0
        // Counts ready calls, so firing twice would also fail the test.
        val intro = IntroView(activity) { ready++ }
        activity.setContentView(intro)
        val looper = shadowOf(Looper.getMainLooper())
        // The first 20 ms lets attachment and the first frame start the sound.
        looper.idleFor(Duration.ofMillis(20))

        // The player is a private field read by name, so renaming it breaks this test.
        val sound = IntroView::class.java.getDeclaredField("sound").apply { isAccessible = true }
            .get(intro) as MediaPlayer
        assertEquals(R.raw.intro, shadowOf(sound).sourceResId)
        assertTrue(sound.isPlaying)
        assertTrue(activity.resources.openRawResourceFd(R.raw.intro).length > 0)

        // At 2270 ms of total elapsed time, ready has not fired yet.
        looper.idleFor(Duration.ofMillis(2250))
        assertEquals(0, ready)
        // By 2520 ms, ready has fired once.
        looper.idleFor(Duration.ofMillis(250))
        assertEquals(1, ready)

        var done = false
        intro.exit { done = true }
        looper.idleFor(Duration.ofMillis(400))
        // At 400 ms after exit the callback has not run; by 700 ms it has.
        assertEquals(false, done)
        looper.idleFor(Duration.ofMillis(300))
        assertTrue(done)
        assertEquals(1, ready)
    }
}
