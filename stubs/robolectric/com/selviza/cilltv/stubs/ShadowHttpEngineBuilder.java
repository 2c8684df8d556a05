package com.selviza.cilltv.stubs;

import android.net.http.HttpEngine;
import android.net.http.HostHttpEngine;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the host gap behind HttpEngine.Builder.build(), which throws under Robolectric for
 * want of Cronet: it builds the HostHttpEngine stand-in. Registered for all tests in
 * robolectric.properties.
 */
@Implements(HttpEngine.Builder.class)
public class ShadowHttpEngineBuilder {
  @Implementation
  protected HttpEngine build() {
    return new HostHttpEngine();
  }
}
