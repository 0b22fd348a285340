/*
 * Drives the app update step of startup. A background thread abandons leftover sessions, checks
 * for a newer release and downloads it with progress, then hands back to the UI thread. There the
 * APK is installed, or the user is asked for the unknown-sources permission first. A static weak
 * reference to the latest prompt lets the installer receiver route results back, matched by
 * session id. Every outcome that doesn't replace the app ends in continuePlaying, which runs the
 * startup continuation at most once and resets the state. returnedFromSettings takes the result of
 * the INSTALL_PERMISSION request, and resumed takes the activity's foreground state.
 */
package com.tortanex.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;

final class ApkUpdatePrompt {
  /**
   * Request code passed to startActivityForResult when opening the unknown-sources settings.
   */
  static final int INSTALL_PERMISSION = 304;
  /**
   * The reference is weak, so a destroyed activity's prompt can be collected. start replaces it,
   * so only the latest prompt receives installer results.
   */
  private static WeakReference<ApkUpdatePrompt> current =
      new WeakReference<>(null);
  private final Activity activity;
  /**
   * Stays non-null until continuePlaying consumes it; once it is null, further continuePlaying
   * calls do nothing.
   */
  private Runnable continueStartup;
  private AssetDownloads.Progress status;
  private ApkUpdates.Release release;
  private File apk;
  /**
   * -1 means no committed session. Installer callbacks compare their id with this value before
   * acting.
   */
  private int session = -1;
  /**
   * Holds the system's confirmation intent until the activity is resumed and it can be started.
   */
  private Intent confirmation;
  private boolean resumed;

  ApkUpdatePrompt(Activity activity) {
    this.activity = activity;
  }

  void start(AssetDownloads.Config config, AssetDownloads.Progress progress, Runnable continueStartup) {
    status = progress;
    this.continueStartup = continueStartup;
    current = new WeakReference<>(this);
    progress.update("Checking for a TortaNex app update…", 0, 0);
    Thread worker =
        new Thread(
            () -> {
              try {
                // Leftover sessions from an earlier run are abandoned before a new check starts.
                ApkUpdateInstaller.recover(activity);
                ApkUpdates.Release available =
                    ApkUpdates.check(
                        config,
                        activity.getPackageName(),
                        ApkUpdateInstaller.installedVersion(activity));
                // A null release means the installed version is current, so startup continues.
                if (available == null) {
                  activity.runOnUiThread(this::continuePlaying);
                  return;
                }
                String message = "Downloading TortaNex " + available.version + "…";
                activity.runOnUiThread(
                    () -> {
                      // Progress updates are dropped once the activity is finishing or destroyed.
                      if (active()) progress.update(message, 0, available.size);
                    });
                File downloaded =
                    ApkUpdates.download(
                        config,
                        available,
                        activity.getCacheDir(),
                        received ->
                            activity.runOnUiThread(
                                () -> {
                                  if (active()) progress.update(message, received, available.size);
                                }));
                activity.runOnUiThread(() -> ready(available, downloaded));
              } catch (Exception unavailable) {
                Log.d("TortaNexUpdates", "App update check or download unavailable", unavailable);
                activity.runOnUiThread(this::continuePlaying);
              }
            },
            "TortaNex app update");
    worker.start();
  }

  private boolean active() {
    return !activity.isDestroyed() && !activity.isFinishing();
  }

  private void ready(ApkUpdates.Release available, File downloaded) {
    if (!active()) return;
    release = available;
    apk = downloaded;
    // With permission already granted, the install starts without a dialog. The negative button
    // and cancelling both continue with the current version.
    if (activity.getPackageManager().canRequestPackageInstalls()) {
      install();
      return;
    }
    status.update("TortaNex " + release.version + " is ready to install.", 0, 0);
    new AlertDialog.Builder(activity)
        .setTitle("Allow TortaNex updates")
        .setMessage(
            "Android needs you to allow TortaNex to install updates from your game server.")
        .setPositiveButton("Open Android Settings", (dialog, choice) -> openSettings())
        .setNegativeButton("Play Current Version", (dialog, choice) -> continuePlaying())
        .setOnCancelListener(dialog -> continuePlaying())
        .show();
  }

  private void openSettings() {
    try {
      activity.startActivityForResult(
          new Intent(
              Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              Uri.parse("package:" + activity.getPackageName())),
          INSTALL_PERMISSION);
    } catch (ActivityNotFoundException | SecurityException ignored) {
      // If the settings screen can't be opened, startup continues.
      continuePlaying();
    }
  }

  void returnedFromSettings() {
    // A null apk means no download is ready, or continuePlaying has already reset the prompt.
    if (apk == null) return;
    if (activity.getPackageManager().canRequestPackageInstalls()) install();
    else continuePlaying();
  }

  private void install() {
    status.update("Installing TortaNex " + release.version + "…", 0, 0);
    Thread installer =
        new Thread(
            () -> {
              try {
                // Staging copies the file on this worker thread; committing happens back on the UI
                // thread.
                int staged = ApkUpdateInstaller.stage(activity, apk);
                activity.runOnUiThread(
                    () -> {
                      // If the activity went away while staging, the session is abandoned so it is
                      // not left open.
                      if (!active()) {
                        ApkUpdateInstaller.abandon(activity, staged);
                        return;
                      }
                      // The session is assigned before commit, so a result broadcast that arrives
                      // at once still matches.
                      session = staged;
                      try {
                        ApkUpdateInstaller.commit(activity, staged, release.versionCode);
                      } catch (Exception failure) {
                        ApkUpdateInstaller.abandon(activity, staged);
                        reportFailure(failure);
                      }
                    });
              } catch (Exception failure) {
                activity.runOnUiThread(() -> reportFailure(failure));
              }
            },
            "TortaNex app install");
    installer.start();
  }

  private void reportFailure(Exception failure) {
    Log.w("TortaNexUpdates", "App update installation failed", failure);
    // The toast shows only while the activity is alive, but continuePlaying still runs and applies
    // its own guard.
    if (active()) Toast.makeText(activity, "The app update could not be installed.", Toast.LENGTH_LONG).show();
    continuePlaying();
  }

  private void continuePlaying() {
    // A second call after the continuation has run, or any call after the activity is gone, does
    // nothing.
    if (!active() || continueStartup == null) return;
    Runnable next = continueStartup;
    continueStartup = null;
    confirmation = null;
    session = -1;
    release = null;
    apk = null;
    next.run();
  }

  void resumed(boolean value) {
    resumed = value;
    // Passing true shows any confirmation that arrived while the activity was paused; passing
    // false only records the state.
    if (resumed) showConfirmation();
  }

  private void showConfirmation() {
    if (!resumed || !active() || confirmation == null) return;
    Intent pending = confirmation;
    // The intent is cleared before launching, so each confirmation is started at most once.
    confirmation = null;
    try {
      activity.startActivity(pending);
    } catch (ActivityNotFoundException | SecurityException failure) {
      ApkUpdateInstaller.abandon(activity, session);
      reportFailure(failure);
    }
  }

  static void installNeedsApproval(int internalSession, Intent confirmation) {
    ApkUpdatePrompt prompt = current.get();
    // Results for another session, or for a prompt whose activity is gone, are ignored.
    if (prompt == null || prompt.session != internalSession || !prompt.active()) return;
    if (confirmation == null) {
      // With no confirmation intent, the user cannot approve the install, so the session is
      // dropped and startup continues.
      ApkUpdateInstaller.abandon(prompt.activity, internalSession);
      prompt.continuePlaying();
      return;
    }
    prompt.confirmation = confirmation;
    prompt.showConfirmation();
  }

  static void installFailed(int internalSession) {
    ApkUpdatePrompt prompt = current.get();
    // The prompt continues only for its own session; continuePlaying still checks that the
    // activity is active.
    if (prompt != null && prompt.session == internalSession) prompt.continuePlaying();
  }
}
