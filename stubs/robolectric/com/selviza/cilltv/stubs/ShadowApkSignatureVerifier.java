package com.selviza.cilltv.stubs;

import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.parsing.result.ParseInput;
import android.content.pm.parsing.result.ParseResult;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.CodeSigner;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the host gap in Android's APK signature verifier, whose native and memory-mapped
 * parts the host lacks, so that Robolectric's package manager finds no signers in an archive: here
 * an archive's signers are its JAR (v1) signers, verified by the JDK; an archive with an unsigned
 * or differently signed entry has none. Registered for all tests in robolectric.properties.
 */
@Implements(className = "android.util.apk.ApkSignatureVerifier", isInAndroidSdk = false)
public class ShadowApkSignatureVerifier {
  /** SigningDetails.SignatureSchemeVersion.JAR */
  private static final int JAR_SIGNING = 1;

  @Implementation
  protected static ParseResult<SigningDetails> verify(ParseInput input, String path, int minScheme) {
    return jarSigners(input, path);
  }

  @Implementation
  protected static ParseResult<SigningDetails> unsafeGetCertsWithoutVerification(
      ParseInput input, String path, int minScheme) {
    return jarSigners(input, path);
  }

  private static ParseResult<SigningDetails> jarSigners(ParseInput input, String path) {
    Set<Signature> signers = null;
    try (JarFile jar = new JarFile(path, true)) {
      for (JarEntry entry : Collections.list(jar.entries())) {
        if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
        // The JDK verifies an entry's signature as it is read.
        try (InputStream in = jar.getInputStream(entry)) {
          in.transferTo(OutputStream.nullOutputStream());
        }
        CodeSigner[] codeSigners = entry.getCodeSigners();
        Set<Signature> these = new LinkedHashSet<>();
        for (CodeSigner signer : codeSigners == null ? new CodeSigner[0] : codeSigners) {
          these.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
        }
        if (these.isEmpty() || signers != null && !signers.equals(these)) {
          return input.error(PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES, "No consistent signers in " + path);
        }
        signers = these;
      }
      if (signers != null) {
        return input.success(new SigningDetails(signers.toArray(new Signature[0]), JAR_SIGNING));
      }
    } catch (Exception e) {
      return input.error(PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES, e.toString());
    }
    return input.error(PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES, "No consistent signers in " + path);
  }
}
