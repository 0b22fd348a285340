package com.tortanex.player;

import static com.tortanex.player.PlayerHarness.body;
import static com.tortanex.player.PlayerHarness.get;
import static com.tortanex.player.PlayerHarness.launch;
import static com.tortanex.player.PlayerHarness.pipelineEnd;

import android.webkit.WebResourceResponse;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (mvn -B test -Dtest=PlayerStart): the stand-in update server on
 * stubs/releases, PlayerActivity launched as the launcher does, its update pipeline run to its end.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {
    @Test
    public void start() throws Exception {
        try (PlayerHarness.UpdateServer server = new PlayerHarness.UpdateServer(Path.of("stubs", "releases"))) {
            PlayerActivity activity = launch().get();
            System.out.println("Opened " + PlayerHarness.webView(activity).getUrl());
            pipelineEnd(activity, progress -> System.out.println("Update progress: " + progress));
            WebResourceResponse asset = get(activity, "library/catalog.json");
            System.out.println("GET library/catalog.json: " + asset.getStatusCode() + " "
                + asset.getMimeType() + "\n" + body(asset));
        }
    }
}
