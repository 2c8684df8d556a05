package com.selviza.cilltv.stubs;

import android.system.ErrnoException;
import com.sun.jna.Library;
import com.sun.jna.Native;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Stand-in for the host gap behind android.system.Os.setenv, which does nothing under Robolectric:
 * sets the real process environment through libc, so that a child process such as Node sees the
 * variables. It keeps the rest of Robolectric's own shadow of libcore.io.Linux, and is registered
 * for all tests in robolectric.properties.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowHostLinux extends ShadowLinux {
  private interface C extends Library {
    int setenv(String name, String value, int overwrite);
  }

  private static final C LIBC = Native.load("c", C.class);

  @Implementation
  protected void setenv(String name, String value, boolean overwrite) throws ErrnoException {
    if (LIBC.setenv(name, value, overwrite ? 1 : 0) != 0) {
      throw new ErrnoException("setenv", Native.getLastError());
    }
  }
}
