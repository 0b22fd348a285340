/*
 * Fetches the release manifest at android-apk/latest.json, checks it, and downloads the APK it
 * names. The manifest must pass AssetDownloads.verifiedManifest and then the field checks before a
 * Release is built. check returns null when the remote version is not newer than the installed
 * one. download writes to one fixed file name in the given directory, passing the expected size
 * and SHA-256 to AssetDownloads.downloadFile.
 */
package com.tortanex.player;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.function.LongConsumer;

import org.json.JSONObject;

final class ApkUpdates {
  static final String FILE = "TortaNex-Player.apk";
  private static final String TARGET = "android-apk";
  /**
   * 100 MiB, which is 104,857,600 bytes.
   */
  private static final int MAX_APK_BYTES = 100 * 1024 * 1024;

  static final class Release {
    final int versionCode;
    final String version;
    final String sha256;
    final long size;

    Release(int versionCode, String version, String sha256, long size) {
      this.versionCode = versionCode;
      this.version = version;
      this.sha256 = sha256;
      this.size = size;
    }

    String path() {
      // For example, versionCode 42 gives "android-apk/releases/42/TortaNex-Player.apk".
      return TARGET + "/releases/" + versionCode + "/" + FILE;
    }
  }

  static Release check(
      AssetDownloads.Config config, String packageName, long installedVersion) throws Exception {
    HttpURLConnection connection = AssetDownloads.connect(config, TARGET + "/latest.json", true);
    byte[] response;
    try {
      // A 64 KiB limit is passed for the manifest body, and the connection is closed even when
      // reading fails.
      response = AssetDownloads.readSmall(connection.getInputStream(), 65536);
    } finally {
      connection.disconnect();
    }
    JSONObject manifest = AssetDownloads.verifiedManifest(response, config);
    long remoteVersion = manifest.getLong("versionCode");
    String version = manifest.getString("version");
    String sha256 = manifest.getString("sha256");
    long size = manifest.getLong("size");
    if (manifest.getInt("schema") != 1
        || !TARGET.equals(manifest.getString("target"))
        || !packageName.equals(manifest.getString("applicationId"))
        || remoteVersion < 1
        || remoteVersion > 2100000000L
        || !version.matches("[0-9]{1,8}(\\.[0-9]{1,8}){1,3}")
        || !sha256.matches("[a-f0-9]{64}")
        || size <= 0
        || size > MAX_APK_BYTES)
      throw new IOException("Invalid TortaNex app release.");
    // An equal or older remote version returns null, so no update is offered.
    return remoteVersion > installedVersion
        ? new Release((int) remoteVersion, version, sha256, size)
        : null;
  }

  static File download(
      AssetDownloads.Config config,
      Release release,
      File directory,
      LongConsumer progress)
      throws Exception {
    // The fixed name means each download overwrites the previous file; the installer receiver
    // deletes it after a successful update.
    File apk = new File(directory, FILE);
    AssetDownloads.downloadFile(
        config,
        release.path(),
        apk,
        release.size,
        release.sha256,
        progress);
    return apk;
  }
}
