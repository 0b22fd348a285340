/*
 * Robolectric tests for the app's self-update: a newer release on the local update server is
 * downloaded to the cache, and the APK is committed to a PackageInstaller session whose id goes
 * into the "apk-update-install" preferences. If installs are not allowed, the app first sends the
 * user to Android's unknown-sources setting. Each test gets a fresh server from startServer,
 * closed in stopServer. The helpers read the stored session id, take the status receiver out of
 * the committed session's shadow and replay installer results through it. Tests then drive
 * failure, user-action, package-replaced, leftover-session and refused-release paths.
 */
package com.tortanex.player;

import static com.tortanex.player.PlayerHarness.launch;
import static com.tortanex.player.PlayerHarness.page;
import static com.tortanex.player.PlayerHarness.pipelineEnd;
import static com.tortanex.player.PlayerHarness.progress;
import static com.tortanex.player.PlayerHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * The text published as the release APK; the first test checks the cached file reads back
     * equal to it, so the download stores it unchanged.
     */
    private static final String APK = "Placeholder for the TortaNex Player 1.1 package.\n";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The file the app is expected to download into its cache directory; tests check it still
     * exists before the update is confirmed installed and is gone afterwards.
     */
    private final File cachedApk = new File(app.getCacheDir(), "TortaNex-Player.apk");
    /**
     * A new server process per test, so releases published by one test are not seen by the next.
     */
    private PlayerHarness.UpdateServer server;

    @Before
    public void startServer() throws Exception {
        server = new PlayerHarness.UpdateServer();
        // A release under the app's own package name at 1.1 is what the app offers as an update;
        // 1.1 is the version its progress messages name.
        server.publish("android-apk/2/1.1/com.tortanex.player.apk", APK);
        // Robolectric keeps this setting between tests; Android starts without it.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    @After
    public void stopServer() throws Exception {
        // Stopping the process frees the fixed port, so the next test's server can bind it again.
        server.close();
    }

    private PackageInstaller installer() {
        return app.getPackageManager().getPackageInstaller();
    }

    /**
     * The session id the app persisted when it committed the APK; -1 is the default when none is
     * stored, so tests use it both for "not committed yet" and "cleared".
     */
    private int storedSession() {
        return app.getSharedPreferences("apk-update-install", Context.MODE_PRIVATE).getInt("session", -1);
    }

    /** The shadow of the session as the package installer holds it. */
    private Object session(int id) throws Exception {
        // Opening the session on Robolectric's installer and extracting its shadow gives access to
        // the private statusReceiver field read below.
        return Shadow.extract(installer().openSession(id));
    }

    /** Launches with installs allowed and waits until the downloaded APK's session is committed. */
    private ActivityController<PlayerActivity> launchToCommit() {
        // With installs already allowed the app has no reason to show the settings dialog, so
        // launch runs straight from download to commit.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ActivityController<PlayerActivity> controller = launch();
        // A stored id of 0 or more marks that the app has committed a session and registered its
        // status receiver.
        waitFor(() -> storedSession() >= 0);
        return controller;
    }

    /** Sends the installer's result for a session through the receiver committed with it. */
    private void installerResult(int committed, int session, int status) throws Exception {
        // The receiver comes from the committed session, while the session id in the intent is
        // passed separately, so a test can deliver a result that names a different session.
        IntentSender receiver = ReflectionHelpers.getField(session(committed), "statusReceiver");
        // The extras copy what PackageInstaller sends; EXTRA_INTENT is a confirmation intent,
        // which installerResultsAreRoutedBySession expects the app to start on
        // STATUS_PENDING_USER_ACTION.
        receiver.sendIntent(app, 0, new Intent()
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
            .putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")),
            null, null);
        // Idling the main looper delivers the broadcast to the app's receiver before the caller
        // asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewerAppIsDownloadedAndStagedOnceAndroidAllowsInstalls() throws Exception {
        PlayerActivity activity = launch().get();
        // Progress is sampled on every loop turn because the downloading message is transient and
        // may already be replaced when the dialog appears.
        Set<String> seen = new HashSet<>();
        waitFor(() -> {
            seen.add(progress(activity));
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        assertTrue(seen.contains("Downloading TortaNex 1.1…"));
        assertEquals(APK, Files.readString(cachedApk.toPath()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // startServer left installs disallowed, so the app must ask for the permission instead of
        // committing.
        assertEquals("Allow TortaNex updates", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts the unknown-sources settings screen for a result, which lets
        // the app continue when the user comes back.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        // The permission is switched on before the result arrives, as it would be after the user
        // enables it on that screen.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        waitFor(() -> storedSession() >= 0);
        assertEquals("Installing TortaNex 1.1…", progress(activity));
        // A committed session must carry a receiver, or the installer's answer could not reach the
        // app.
        assertTrue(ReflectionHelpers.getField(session(storedSession()), "statusReceiver") != null);
    }

    @Test
    public void playCurrentVersionGoesOnToTheAssetLibrary() {
        PlayerActivity activity = launch().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The negative button declines the update; the pipeline then still ends ready and no
        // install session is stored.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("Ready to play.", pipelineEnd(activity));
        assertEquals(-1, storedSession());
    }

    @Test
    public void installerResultsAreRoutedBySession() throws Exception {
        ActivityController<PlayerActivity> controller = launchToCommit();
        PlayerActivity activity = controller.get();
        int session = storedSession();
        // A result naming another session id must be ignored, so the stored session stays as it
        // was.
        installerResult(session, session + 1, PackageInstaller.STATUS_FAILURE);
        assertEquals(session, storedSession());
        // While the activity is paused the confirmation is not started; it is held until resume
        // and started then.
        controller.pause();
        installerResult(session, session, PackageInstaller.STATUS_PENDING_USER_ACTION);
        assertNull(shadowOf(activity).getNextStartedActivity());
        controller.resume();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL",
            shadowOf(activity).getNextStartedActivity().getAction());
        // A failure for the stored session clears the id and lets the pipeline end ready.
        installerResult(session, session, PackageInstaller.STATUS_FAILURE);
        assertEquals(-1, storedSession());
        assertEquals("Ready to play.", pipelineEnd(activity));
    }

    @Test
    public void theReplacedAppCleansUpNotifiesAndReopensAtTheNewVersionOnly() throws Exception {
        ActivityController<PlayerActivity> controller = launchToCommit();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The notification permission and overlay drawing are granted so the notify and reopen
        // paths are both open.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowSettings.setCanDrawOverlays(true);
        // A replace broadcast while the installed version code is not yet 2 leaves the APK cached
        // and posts no notification.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cachedApk.exists());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        PackageManager packages = app.getPackageManager();
        PackageInfo updated = packages.getPackageInfo(app.getPackageName(), 0);
        // Reinstalling the package at version code 2 makes the next replace broadcast match the
        // version the app was waiting for.
        updated.setLongVersionCode(2);
        shadowOf(packages).installPackage(updated);
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        // Now the app deletes the cached APK, forgets the session, posts the installed
        // notification and starts PlayerActivity again.
        assertFalse(cachedApk.exists());
        assertEquals(-1, storedSession());
        assertEquals("TortaNex update installed", shadowOf(notifications).getAllNotifications()
            .get(0).extras.getString("android.title"));
        assertEquals(PlayerActivity.class.getName(),
            shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Pausing and resuming the activity removes the notification.
        controller.pause().resume();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aSessionLeftFromAnEarlierRunIsAbandoned() throws Exception {
        // A real session created before launch, with its id and version stored as an earlier run
        // would have left them.
        int leftover = installer().createSession(
            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        app.getSharedPreferences("apk-update-install", Context.MODE_PRIVATE).edit()
            .putInt("session", leftover).putInt("version", 2).commit();
        launch();
        // Launch must abandon it: the installer no longer knows the id, and the stored id has
        // moved on from it.
        waitFor(() -> installer().getSessionInfo(leftover) == null && storedSession() != leftover);
    }

    @Test
    public void aForeignOrBadlySignedAppReleaseIsNotDownloaded() throws Exception {
        // A release under another package name is not taken up; the pipeline ends ready without
        // downloading.
        server.publish("android-apk/3/1.2/com.example.other.apk", APK);
        PlayerActivity activity = launch().get();
        assertEquals("Ready to play.", pipelineEnd(activity));
        // A newer release under the app's own name, checked against a chosen configuration whose
        // key did not sign it, must fail on the signature and leave no APK in the cache.
        server.publish("android-apk/4/1.3/com.tortanex.player.apk", APK);
        PlayerHarness.chooseForeignKey();
        page(activity).checkForUpdates();
        assertEquals("The release signature did not match the configured update key.", pipelineEnd(activity));
        assertFalse(cachedApk.exists());
    }
}
