package com.tortanex.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Comparator;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Plays Android's and the page's part around PlayerActivity, against the stand-in update server. */
final class PlayerHarness {
    static final String START = "https://appassets.androidplatform.net/index.html";

    private PlayerHarness() {}

    /** stubs/UpdateServer.java serving a copy of stubs/releases at the bundled configuration's port. */
    static final class UpdateServer implements AutoCloseable {
        final Path releases;
        private final Process process;

        UpdateServer() throws Exception {
            this(copy(Path.of("stubs", "releases")));
        }

        UpdateServer(Path releases) throws Exception {
            this.releases = releases;
            process = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/UpdateServer.java", releases.toString(), "8787")
                .redirectErrorStream(true).start();
            String line = new BufferedReader(new InputStreamReader(
                process.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (line == null || !line.startsWith("Update server listening")) {
                close();
                throw new IOException("The stand-in update server did not start: " + line);
            }
        }

        /** Publishes a file by writing it under the releases folder. */
        void publish(String path, String text) throws IOException {
            Path file = releases.resolve(path);
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        }

        @Override
        public void close() throws InterruptedException {
            process.destroy();
            process.waitFor();
        }

        private static Path copy(Path source) throws IOException {
            Path target = Files.createTempDirectory("releases");
            try (Stream<Path> walk = Files.walk(source)) {
                for (Path path : walk.sorted(Comparator.naturalOrder()).toList())
                    if (!path.equals(source))
                        Files.copy(path, target.resolve(source.relativize(path).toString()));
            }
            return target;
        }
    }

    /** The update configuration that the user picked, which the app prefers to the bundled one. */
    static File chosenConfig() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "TortaNex Android Updates.json");
    }

    /** Chooses a configuration for the stand-in whose public key is not the stand-in's. */
    static void chooseForeignKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        Files.writeString(chosenConfig().toPath(), "{\"url\":\"http://localhost:8787/\",\"publicKey\":\""
            + Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded()) + "\"}");
    }

    /** Starts PlayerActivity as the launcher does and waits until it has loaded its play page. */
    static ActivityController<PlayerActivity> launch() {
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(
            PlayerActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        waitFor(() -> webView(controller.get()).getUrl() != null);
        return controller;
    }

    static WebView webView(PlayerActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    static PlayerActivity.SheetExport page(PlayerActivity activity) {
        return (PlayerActivity.SheetExport)
            shadowOf(webView(activity)).getJavascriptInterface("NexusPlayer");
    }

    /** The page's update progress: message, done, total, preparing, ready, error, stored bytes. */
    static JSONArray updateProgress(PlayerActivity activity) {
        try {
            return new JSONArray(page(activity).getUpdateProgress());
        } catch (JSONException invalid) {
            throw new AssertionError(invalid);
        }
    }

    static String progress(PlayerActivity activity) {
        return updateProgress(activity).optString(0);
    }

    /** Waits for the update pipeline to end and answers its last message. */
    static String pipelineEnd(PlayerActivity activity) {
        return pipelineEnd(activity, progress -> {});
    }

    /** The same, handing each change of the page's update progress on as it is seen. */
    static String pipelineEnd(PlayerActivity activity, Consumer<String> changes) {
        String[] seen = {""};
        waitFor(() -> {
            JSONArray state = updateProgress(activity);
            if (!seen[0].equals(state.toString())) changes.accept(seen[0] = state.toString());
            return !state.optBoolean(3) && (state.optBoolean(4) || state.optBoolean(5));
        });
        return progress(activity);
    }

    /** Runs the main looper until the condition holds, as background threads report through it. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
        }
    }

    static WebResourceResponse get(PlayerActivity activity, String path) {
        return shadowOf(webView(activity)).getWebViewClient().shouldInterceptRequest(
            webView(activity), request("https://appassets.androidplatform.net/" + path, false));
    }

    static String body(WebResourceResponse response) throws IOException {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A GET of the URL, as the WebView hands it to its client. */
    static WebResourceRequest request(String url, boolean tapped) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return tapped; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** A picker's answer: a document URI for a file in the test's temporary folder. */
    static Intent document(File file) {
        return new Intent().setData(Uri.fromFile(file));
    }
}
