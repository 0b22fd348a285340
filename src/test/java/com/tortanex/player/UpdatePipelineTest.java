/*
 * Robolectric tests that launch PlayerActivity against a local update server and check how the
 * update pipeline ends and what the activity then serves. The @Before method starts a fresh server
 * and the @After method closes whichever one the field holds. Several tests close the server
 * partway through to check the offline and unreachable answers. Each test first waits for the
 * launch pipeline to end (pipelineEnd) and only then triggers page actions such as
 * checkForUpdates.
 */
package com.tortanex.player;

import static com.tortanex.player.PlayerHarness.body;
import static com.tortanex.player.PlayerHarness.document;
import static com.tortanex.player.PlayerHarness.get;
import static com.tortanex.player.PlayerHarness.launch;
import static com.tortanex.player.PlayerHarness.page;
import static com.tortanex.player.PlayerHarness.pipelineEnd;
import static com.tortanex.player.PlayerHarness.waitFor;
import static com.tortanex.player.PlayerHarness.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdatePipelineTest {
    /**
     * Path of the catalog inside the 1.0.0 asset release; the first test compares its contents
     * with what the activity serves at library/catalog.json.
     */
    private static final String CATALOG = "android-assets/1.0.0/library/catalog.json";
    /**
     * Reassigned inside updateStatusTellsCurrentNewerAndUnreachable, so stopServer closes the
     * latest server rather than the first one.
     */
    private PlayerHarness.UpdateServer server;

    @Before
    public void startServer() throws Exception {
        server = new PlayerHarness.UpdateServer();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /**
     * Publishes both files of a release under the given version folder, so that a later version
     * number becomes the release a check can find.
     */
    private void publishAssets(String version, String catalog) throws IOException {
        server.publish("android-assets/" + version + "/library/catalog.json", catalog);
        server.publish("android-assets/" + version + "/turnip-builder/data/figures.json", "{}");
    }

    /**
     * Returns the whole evaluated script rather than parsing it; callers search it for the quoted
     * message followed by the true or false flag.
     */
    private static String statusAfterCheck(PlayerActivity activity) {
        // Clears the last evaluated script, so the wait below sees only this check's answer.
        webView(activity).evaluateJavascript("", null);
        page(activity).checkUpdateStatus();
        // Polls until the page receives the status callback, because checkUpdateStatus answers
        // asynchronously.
        waitFor(() -> shadowOf(webView(activity)).getLastEvaluatedJavascript().contains("__nfUpdateStatus"));
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    @Test
    public void pipelineDownloadsTheAssetLibraryAndLaterReleases() throws Exception {
        PlayerActivity activity = launch().get();
        assertEquals("Ready to play.", pipelineEnd(activity));
        assertEquals(Files.readString(server.releases.resolve(CATALOG)),
            body(get(activity, "library/catalog.json")));
        // The empty books list differs from the 1.0.0 catalog, so the final assertion shows that
        // 1.0.1 replaced the earlier download.
        publishAssets("1.0.1", "{\"books\":[]}");
        page(activity).checkForUpdates();
        assertEquals("Ready to play.", pipelineEnd(activity));
        assertEquals("{\"books\":[]}", body(get(activity, "library/catalog.json")));
    }

    @Test
    public void aForeignKeyIsReportedAndAServerOutageFallsBackToTheCachedRelease() throws Exception {
        PlayerHarness.chooseForeignKey();
        PlayerActivity activity = launch().get();
        // The chosen foreign key makes verification of the release fail, and the launch pipeline
        // ends with this message instead of "Ready to play."
        assertEquals("The release signature did not match the configured update key.", pipelineEnd(activity));
        // Deleting the chosen configuration, and asserting that the delete worked, makes the next
        // check run without the foreign key.
        assertTrue(PlayerHarness.chosenConfig().delete());
        page(activity).checkForUpdates();
        assertEquals("Ready to play.", pipelineEnd(activity));
        server.close();
        page(activity).checkForUpdates();
        // With the server closed, the check falls back to the 1.0.0 release downloaded just
        // before, and its catalog is still served with status 200.
        assertEquals("Ready to play with downloaded assets.", pipelineEnd(activity));
        assertEquals(200, get(activity, "library/catalog.json").getStatusCode());
    }

    @Test
    public void aChosenConfigurationIsStoredOnlyWhenValid() throws Exception {
        PlayerActivity activity = launch().get();
        pipelineEnd(activity);
        File valid = File.createTempFile("config", ".json");
        Files.writeString(valid.toPath(), Files.readString(Path.of("src/main/assets/asset-update.json"))
            .replace("8787/", "8787//"));
        page(activity).chooseUpdateConfig();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, document(valid));
        assertTrue(PlayerHarness.updateProgress(activity).getBoolean(3));
        assertEquals("Ready to play.", pipelineEnd(activity));
        assertEquals(Files.readString(valid.toPath()), Files.readString(PlayerHarness.chosenConfig().toPath()));
        File invalid = File.createTempFile("config", ".json");
        // An ftp URL is not HTTPS, so this file must be rejected with the message checked below.
        Files.writeString(invalid.toPath(), "{\"url\":\"ftp://localhost/\",\"publicKey\":\"\"}");
        page(activity).chooseUpdateConfig();
        shadowOf(activity).receiveResult(
            shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, document(invalid));
        assertEquals("Use the HTTPS update file supplied by your DM.", PlayerHarness.progress(activity));
        assertTrue(PlayerHarness.updateProgress(activity).getBoolean(5));
        // The rejected choice leaves the earlier valid configuration stored, unchanged.
        assertEquals(Files.readString(valid.toPath()), Files.readString(PlayerHarness.chosenConfig().toPath()));
    }

    @Test
    public void updateStatusTellsCurrentNewerAndUnreachable() throws Exception {
        // Closing the server before launch means the first pipeline downloads nothing; the new
        // server built after it holds the 1.0.0 release again.
        server.close();
        PlayerActivity activity = launch().get();
        pipelineEnd(activity);
        server = new PlayerHarness.UpdateServer();
        // Nothing has been downloaded yet, so the server's release is an update.
        assertTrue(statusAfterCheck(activity).contains("\"Asset update v1.0.0 is ready to install.\",true"));
        page(activity).checkForUpdates();
        pipelineEnd(activity);
        // After installing, the status reports the current release with the flag false.
        assertTrue(statusAfterCheck(activity).contains("\"You have the current release (v1.0).\",false"));
        publishAssets("1.1.0", "{}");
        assertTrue(statusAfterCheck(activity).contains("\"Asset update v1.1.0 is ready to install.\",true"));
        server.close();
        // Once the server is closed, the check reports the connection error with the flag false.
        assertTrue(statusAfterCheck(activity).contains("\"Update check failed: Connection refused\",false"));
    }

    @Test
    public void releaseChangelogIsProxiedFromTheChangelogHost() throws Exception {
        try {
            // The factory can be set only once per JVM, and a second call throws an Error, hence
            // the catch. Returning null for other protocols leaves their default handlers in
            // place.
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // The changelog host, routed to the stand-in; no other https host is reached.
                    if (!"changelog-host.example".equals(url.getHost())) throw new IOException("Not routed");
                    // getFile keeps both path and query, so the request reaches the same resource
                    // on the local server.
                    return new URL("http://localhost:8787" + url.getFile()).openConnection();
                }
            } : null);
        } catch (Error alreadySet) {
            // Set by an earlier sandbox of this JVM.
        }
        PlayerActivity activity = launch().get();
        assertEquals(Files.readString(server.releases.resolve("updates/changelog.json")),
            body(get(activity, "release-changelog.json")));
        pipelineEnd(activity);
        server.close();
        // After the server is closed, the proxied changelog answers 404 rather than a cached copy.
        assertEquals(404, get(activity, "release-changelog.json").getStatusCode());
    }
}
