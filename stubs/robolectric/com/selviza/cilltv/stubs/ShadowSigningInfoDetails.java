package com.selviza.cilltv.stubs;

import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSigningInfo;

/**
 * Stand-in for the host gap in Robolectric's SigningInfo, which drops the signing details it is
 * made from: a SigningInfo made from details reports their signers, as the package manager's
 * PackageInfo does on a device. It keeps the rest of Robolectric's own shadow, and is registered
 * for all tests in robolectric.properties.
 */
@Implements(SigningInfo.class)
public class ShadowSigningInfoDetails extends ShadowSigningInfo {
  @Implementation
  protected void __constructor__(SigningDetails details) {
    setSignatures(details.getSignatures());
    if (details.hasPastSigningCertificates()) setPastSigningCertificates(details.getPastSigningCertificates());
  }
}
