/*
 * Robolectric tests for updating the game pages the WebView shows, apart from updating the app
 * itself. The server publishes revision 1 under android-renderer, the pipeline downloads it, and
 * applyRendererUpdate loads START with ?game=1 behind an overlay as a trial. The page ends the
 * trial by calling rendererReady with that revision; a 25-second timeout, a dead render process or
 * a relaunch instead restores the previous pages. getRendererStatus answers a JSON array of a
 * message and a flag that is true once a revision is downloaded and false after it is applied or
 * rolled back.
 */
package com.tortanex.player;

import static com.tortanex.player.PlayerHarness.START;
import static com.tortanex.player.PlayerHarness.body;
import static com.tortanex.player.PlayerHarness.get;
import static com.tortanex.player.PlayerHarness.launch;
import static com.tortanex.player.PlayerHarness.page;
import static com.tortanex.player.PlayerHarness.pipelineEnd;
import static com.tortanex.player.PlayerHarness.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameUpdateTest {
    private static final String PAGE = "<!doctype html><title>Revision 1</title>";
    private PlayerHarness.UpdateServer server;

    @Before
    public void startServer() throws Exception {
        server = new PlayerHarness.UpdateServer();
        // Two files let the trial check that each is served with its own MIME type and that a file
        // the revision lacks gets 404.
        server.publish("android-renderer/1/1/index.html", PAGE);
        server.publish("android-renderer/1/1/assets/game.js", "console.log(1);");
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /**
     * The overlay is the second child of the activity's root layout, drawn over the WebView, which
     * webView() takes as the first.
     */
    private static TextView overlay(PlayerActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
    }

    /** Launches, lets the pipeline download revision 1 and starts its trial. */
    private static ActivityController<PlayerActivity> trial() {
        ActivityController<PlayerActivity> controller = launch();
        // Waiting for the pipeline to end first ensures the revision is downloaded before it is
        // applied.
        pipelineEnd(controller.get());
        page(controller.get()).applyRendererUpdate();
        return controller;
    }

    @Test
    public void aDownloadedRevisionIsAppliedAndConfirmed() throws Exception {
        PlayerActivity activity = launch().get();
        assertEquals("Ready to play.", pipelineEnd(activity));
        assertEquals("[\"Game update ready.\",true]", page(activity).getRendererStatus());
        page(activity).applyRendererUpdate();
        assertEquals(View.VISIBLE, overlay(activity).getVisibility());
        assertEquals("Applying game update…", overlay(activity).getText().toString());
        // The trial loads the same start page with the revision number in its query.
        assertEquals(START + "?game=1", webView(activity).getUrl());
        // The asset origin now serves revision 1's files, and a path it does not contain answers
        // 404.
        assertEquals(PAGE, body(get(activity, "index.html")));
        assertEquals("text/javascript", get(activity, "assets/game.js").getMimeType());
        assertEquals(404, get(activity, "assets/style.css").getStatusCode());
        // A ready call for another revision does not end the trial; the overlay stays until
        // revision 1 itself reports.
        page(activity).rendererReady(2);
        assertEquals(View.VISIBLE, overlay(activity).getVisibility());
        page(activity).rendererReady(1);
        assertEquals(View.GONE, overlay(activity).getVisibility());
        assertEquals("[\"Game update applied.\",false]", page(activity).getRendererStatus());
    }

    @Test
    public void anUnconfirmedTrialIsRolledBackAfter25SecondsAndNotOfferedAgain() {
        PlayerActivity activity = trial().get();
        // 25 seconds of main-looper time with no rendererReady call makes the app reload START and
        // hide the overlay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals(START, webView(activity).getUrl());
        assertEquals(View.GONE, overlay(activity).getVisibility());
        // A fresh check must not offer revision 1 again: the status keeps the rollback message
        // with the flag false.
        page(activity).checkForUpdates();
        assertEquals("Ready to play.", pipelineEnd(activity));
        assertEquals("[\"The game update could not load. The previous version was restored.\",false]",
            page(activity).getRendererStatus());
    }

    @Test
    public void aRenderProcessDyingDuringTheTrialRollsBackAndRecreates() {
        ActivityController<PlayerActivity> controller = trial();
        PlayerActivity activity = controller.get();
        // Returning true tells the WebView the app handled the dead render process, so the app
        // process is not killed with it.
        assertTrue(shadowOf(webView(activity)).getWebViewClient().onRenderProcessGone(webView(activity),
            new RenderProcessGoneDetail() {
                @Override public boolean didCrash() { return true; }
                @Override public int rendererPriorityAtExit() { return 0; }
            }));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The game update could not load. The previous version was restored.",
            ShadowToast.getTextOfLatestToast());
        // The controller now holds a recreated activity, which must load START from the restored
        // pages.
        PlayerActivity recreated = controller.get();
        assertNotSame(activity, recreated);
        PlayerHarness.waitFor(() -> START.equals(webView(recreated).getUrl()));
    }

    @Test
    public void startupRestoresThePreviousRevisionAfterAnUnconfirmedTrial() {
        // A relaunch while the trial is still unconfirmed counts as a failure: the new activity
        // opens START and reports the restore.
        trial();
        PlayerActivity restarted = launch().get();
        assertEquals(START, webView(restarted).getUrl());
        assertEquals("[\"The previous game version was restored.\",false]", page(restarted).getRendererStatus());
    }

    @Test
    public void aConfirmedRevisionWhoseFileIsDamagedIsNotLoaded() throws Exception {
        PlayerActivity activity = trial().get();
        // Confirming makes revision 1 current; overwriting every stored blob must then be noticed
        // on the next launch, which serves the page bundled in the APK that contains NexusPlayer.
        page(activity).rendererReady(1);
        File[] blobs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Android Renderer/1/blobs")
            .listFiles();
        for (File blob : blobs) Files.writeString(blob.toPath(), "damaged");
        PlayerActivity restarted = launch().get();
        assertEquals(START, webView(restarted).getUrl());
        assertTrue(body(get(restarted, "index.html")).contains("NexusPlayer"));
    }
}
