package com.selviza.cilltv.stubs;

import android.media.AudioTrack;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the host gap in Robolectric's AudioTrack, which counts audio as played the moment
 * it is written: here the playback head moves at the track's sample rate in real time while the
 * track plays, up to what was written, so that media3's audio clock, which reads the real time
 * beside it, runs as on a device. It keeps the rest of Robolectric's own shadow, and is registered for all tests in
 * robolectric.properties.
 */
@Implements(AudioTrack.class)
public class ShadowRealtimeAudioTrack extends ShadowAudioTrack {
  @RealObject private AudioTrack track;
  /** Frames played before the current run. */
  private long played;
  /** When the current run started, or -1 while the track is not playing. */
  private long since = -1;

  private static long now() {
    return System.nanoTime() / 1_000_000;
  }

  private long head() {
    long running = since < 0 ? 0 : (now() - since) * track.getSampleRate() / 1000;
    return Math.min(played + running, super.getPlaybackHeadPosition());
  }

  @Override
  @Implementation
  protected int getPlaybackHeadPosition() {
    return (int) head();
  }

  @Override
  @Implementation
  protected void play() {
    super.play();
    if (since < 0) since = now();
  }

  @Implementation
  protected void native_pause() {
    played = head();
    since = -1;
  }

  @Override
  @Implementation
  protected void flush() {
    super.flush();
    played = 0;
  }
}
