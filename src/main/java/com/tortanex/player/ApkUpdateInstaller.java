/*
 * Stages a downloaded APK into a PackageInstaller session for this same package, commits it with a
 * broadcast PendingIntent aimed back at this receiver, and reacts to the install outcome. Before
 * commit, the session id and target version code go into private preferences. onReceive uses them
 * to match results to the one outstanding session, and recover uses them to abandon a leftover
 * session on a later launch. Stored state is cleared only when it still names the given session.
 * On MY_PACKAGE_REPLACED with a high enough installed version, the cached APK is deleted and the
 * relaunch path runs.
 */
package com.tortanex.player;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ApkUpdateInstaller extends BroadcastReceiver {
  private static final String RESULT = "com.tortanex.player.UPDATE_INSTALL_RESULT";
  private static final String SESSION = "session";
  private static final String VERSION = "version";

  /**
   * All install state lives in one private preferences file holding at most one session id and its
   * target version code.
   */
  private static SharedPreferences state(Context context) {
    return context.getSharedPreferences("apk-update-install", Context.MODE_PRIVATE);
  }

  static long installedVersion(Context context) throws PackageManager.NameNotFoundException {
    PackageInfo info =
        context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    // getLongVersionCode exists only from API 28, so older devices read the int versionCode field
    // instead.
    return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
  }

  // Copies the APK into a new install session; the session is abandoned if writing fails.
  static int stage(Context context, File apk) throws IOException {
    PackageInstaller installer = context.getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams params =
        new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    // Pinning the package name limits the session to updating this app.
    params.setAppPackageName(context.getPackageName());
    params.setSize(apk.length());
    if (Build.VERSION.SDK_INT >= 31) {
      // On API 31+ this asks for an update without a confirmation prompt, but the system can still
      // answer STATUS_PENDING_USER_ACTION, which onReceive forwards.
      params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
    int session = installer.createSession(params);
    try {
      try (PackageInstaller.Session write = installer.openSession(session);
          FileInputStream input = new FileInputStream(apk);
          OutputStream output = write.openWrite("base.apk", 0, apk.length())) {
        byte[] buffer = new byte[65536];
        int read;
        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        // fsync forces the written bytes down before the resources close and the session id is
        // returned for commit.
        write.fsync(output);
      }
      return session;
    } catch (IOException | RuntimeException error) {
      abandon(context, session);
      throw error;
    }
  }

  static void abandon(Context context, int session) {
    try {
      context.getPackageManager().getPackageInstaller().abandonSession(session);
    } catch (IllegalStateException | SecurityException ignored) {}
    clearSession(context, session);
  }

  static void commit(Context context, int session, int version) throws IOException {
    // The state is written synchronously before the install starts, so a result or
    // package-replaced broadcast arriving right after can find it. A failed write aborts before
    // anything is committed.
    if (!state(context).edit().putInt(SESSION, session).putInt(VERSION, version).commit())
      throw new IOException("Could not save the app update state.");
    Intent callback = new Intent(context, ApkUpdateInstaller.class).setAction(RESULT);
    int flags =
        PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= 31
                ? PendingIntent.FLAG_MUTABLE
                : 0);
    PendingIntent result =
        PendingIntent.getBroadcast(context, session, callback, flags);
    try (PackageInstaller.Session write =
        context.getPackageManager().getPackageInstaller().openSession(session)) {
      write.commit(result.getIntentSender());
    }
  }

  static void recover(Context context) {
    int session = state(context).getInt(SESSION, -1);
    // The default -1 means no session is stored, so nothing is abandoned.
    if (session >= 0) abandon(context, session);
  }

  private static void clearSession(Context context, int session) {
    SharedPreferences prefs = state(context);
    // Matching the id keeps a stale callback from wiping the state of a newer session.
    if (prefs.getInt(SESSION, -1) == session) prefs.edit().clear().apply();
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    SharedPreferences prefs = state(context);
    int session = prefs.getInt(SESSION, -1);
    // Every broadcast is ignored unless an install is pending.
    if (session < 0) return;
    String action = intent.getAction();
    if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
      try {
        // If the installed version is still below the target (stored 42, installed 41), the state
        // is kept and nothing happens. A missing VERSION reads as Integer.MAX_VALUE, so this check
        // never passes without it.
        if (installedVersion(context) < prefs.getInt(VERSION, Integer.MAX_VALUE)) return;
        clearSession(context, session);
        new File(context.getCacheDir(), ApkUpdates.FILE).delete();
        ApkUpdateRelaunch.complete(context);
      } catch (PackageManager.NameNotFoundException | RuntimeException error) {
        Log.d("TortaNexUpdates", "Android deferred reopening TortaNex", error);
      }
      return;
    }
    // A missing EXTRA_SESSION_ID reads as -1 and never matches a stored session.
    if (!RESULT.equals(action)
        || intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != session) return;
    // A missing status is treated as a failure.
    int status =
        intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    // Pending user action keeps the state and hands the system's confirmation intent to the
    // prompt. Success also keeps the state, leaving cleanup to the MY_PACKAGE_REPLACED branch.
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      ApkUpdatePrompt.installNeedsApproval(
          session, intent.getParcelableExtra(Intent.EXTRA_INTENT));
    } else if (status != PackageInstaller.STATUS_SUCCESS) {
      clearSession(context, session);
      Log.d(
          "TortaNexUpdates",
          "Install not completed: " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
      ApkUpdatePrompt.installFailed(session);
    }
  }
}
