/*
 * Holds one validated update release description and verifies a downloaded APK against it. The
 * constructor checks version numbers, text lengths and the SHA-256 format. It then resolves the
 * APK path against the HTTPS base and requires the same host and port. availableFor and
 * requiredFor compare against the installed version code. copyVerified streams the download to a
 * target while hashing it.
 */
package cn.dortaren.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class UpdateRelease {
  final int versionCode;
  final int minimumVersionCode;
  final String versionName;
  final URI apk;
  final String sha256;
  final String notes;
  final String requiredReason;

  UpdateRelease(
      URI base,
      int versionCode,
      int minimumVersionCode,
      String versionName,
      String apkPath,
      String sha256,
      String notes,
      String requiredReason) {
    if (versionCode < 1
        || minimumVersionCode < 1
        || minimumVersionCode > versionCode
        || versionName.isEmpty()
        || versionName.length() > 40
        || notes.length() > 1_600
        || requiredReason.length() > 800
        || !sha256.matches("[a-fA-F0-9]{64}")) {
      throw new IllegalArgumentException("Invalid release information");
    }
    validateHttps(base);
    if (apkPath.isEmpty()) throw new IllegalArgumentException("Missing APK URL");
    // A relative path resolves against base, so a base ending in /u/ with "a.apk" gives
    // .../u/a.apk. An absolute URL on another host then fails the origin check below.
    URI resolved = base.resolve(apkPath);
    validateHttps(resolved);
    // Ports are compared after defaulting to 443, so an explicit :443 matches an omitted port, and
    // the host comparison ignores case.
    if (!base.getHost().equalsIgnoreCase(resolved.getHost()) || port(base) != port(resolved)) {
      throw new IllegalArgumentException("The APK must use the update site's HTTPS origin");
    }
    this.versionCode = versionCode;
    this.minimumVersionCode = minimumVersionCode;
    this.versionName = versionName;
    apk = resolved;
    this.sha256 = sha256.toLowerCase(Locale.ROOT);
    this.notes = notes;
    this.requiredReason = requiredReason;
  }

  /**
   * getPort returns -1 when no port is given, which passes. Port 0, ports above 65535, user info
   * and fragments are rejected.
   */
  static URI validateHttps(URI value) {
    if (!"https".equalsIgnoreCase(value.getScheme())
        || value.getHost() == null
        || value.getUserInfo() != null
        || value.getFragment() != null
        || value.getPort() == 0
        || value.getPort() > 65_535) {
      throw new IllegalArgumentException("An HTTPS update URL is required");
    }
    return value;
  }

  private static int port(URI value) {
    return value.getPort() == -1 ? 443 : value.getPort();
  }

  boolean availableFor(long installed) {
    return versionCode > installed;
  }

  /**
   * With installed 5, a release with versionCode 7 and minimum 6 is required, while one with
   * minimum 5 is only available.
   */
  boolean requiredFor(long installed) {
    return availableFor(installed) && minimumVersionCode > installed;
  }

  /**
   * Bytes reach target before the hash is checked, so on IOException the caller must discard what
   * was written. The size cap, interruption and the four-minute deadline are checked per chunk
   * before it is written, and an empty download also fails.
   */
  void copyVerified(InputStream source, OutputStream target, long maxBytes) throws IOException {
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException exception) {
      throw new IOException(exception);
    }
    byte[] buffer = new byte[65_536];
    long copied = 0;
    // Give up on a transfer that runs longer than four minutes.
    long deadline = System.nanoTime() + 240_000_000_000L;
    for (int read; (read = source.read(buffer)) != -1; ) {
      copied += read;
      if (copied > maxBytes || Thread.currentThread().isInterrupted()
          || System.nanoTime() > deadline) {
        throw new IOException("Update download stopped");
      }
      digest.update(buffer, 0, read);
      target.write(buffer, 0, read);
    }
    if (copied == 0 || !sha256.equals(hex(digest.digest()))) {
      throw new IOException("APK checksum mismatch");
    }
  }

  /**
   * Character.forDigit yields lowercase hex digits, matching the lowercased sha256 stored by the
   * constructor.
   */
  private static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      out.append(Character.forDigit((b >> 4) & 15, 16));
      out.append(Character.forDigit(b & 15, 16));
    }
    return out.toString();
  }
}
