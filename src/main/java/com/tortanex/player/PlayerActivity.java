/*
 * Hosts the game's web front end in a full-screen WebView and answers every request to a virtual
 * HTTPS host itself, serving each file from an active renderer release, from downloaded game
 * assets or from the player folder bundled in the APK. Startup optionally restores renderer state
 * on a background thread and then loads the play page. Opening the play page starts an update
 * pipeline that runs a storage check, a configuration lookup, the APK update prompt, a renderer
 * download and an asset download in that order. Background threads return results through
 * runOnUiThread. The page is told of changes by evaluated window callbacks carrying JSON arrays,
 * and it reads state and triggers actions through the SheetExport bridge.
 */
package com.tortanex.player;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlayerActivity extends Activity {
    /**
     * Requests to this authority never reach the network; shouldInterceptRequest builds every
     * response for it.
     */
    private static final String HOST = "appassets.androidplatform.net";
    private static final String START =
        "https://" + HOST + "/index.html";
    /**
     * A configuration the user picked is stored under this name in the files directory, and
     * updateConfig prefers it over the bundled asset-update.json.
     */
    private static final String CONFIG = "TortaNex Android Updates.json";
    /**
     * The request codes must stay distinct because onActivityResult tells its branches apart only
     * by code.
     */
    private static final int PICK_SHEET = 301;
    private static final int SAVE_SHEET = 302;
    private static final int PICK_UPDATE_CONFIG = 303;
    private static final int UPDATE_NOTIFICATIONS = 305;

    private WebView webView;
    private FrameLayout content;
    private TextView rendererLoading;
    /**
     * Holds at most one outstanding chooser callback; it must be answered with a result or null,
     * or the page keeps waiting.
     */
    private ValueCallback<Uri[]> pendingFile;
    /**
     * Holds the sheet JSON while the save picker is open; while it is non-null, saveSheet refuses
     * a second export.
     */
    private String pendingExport;
    private AssetDownloads downloads;
    /**
     * Volatile because shouldInterceptRequest reads it on a WebView thread while finishAssets
     * writes it on the UI thread; it stays null until the first finishAssets.
     */
    private volatile AssetDownloads.Release readyAssets;
    /**
     * Stays true from prepareAssets until finishAssets or showSetupError, so the pipeline never
     * runs twice at once; it also blocks applyRenderer and chooseUpdateConfig.
     */
    private boolean preparingAssets;
    private boolean assetsReady;
    private RendererUpdates renderer;
    /**
     * A downloaded renderer release waiting for the page to apply it; downloadRenderer skips its
     * work while this is set.
     */
    private volatile RendererUpdates.Release pendingRenderer;
    private volatile boolean rendererAvailable;
    private volatile String rendererStatus = "";
    private final ApkUpdatePrompt apkUpdates = new ApkUpdatePrompt(this);
    /**
     * -1 means storage has not been measured yet; it is sent as the last element of every progress
     * report.
     */
    private long storedAssetBytes = -1;
    /**
     * Uses the same seven-slot shape that reportUpdate builds: message, done, total, preparing,
     * ready, error and stored bytes. The initial value reports "preparing" with unknown storage,
     * so a page polling before the first report sees a busy state.
     */
    private volatile String updateProgress =
        "[\"Preparing TortaNex…\",0,0,true,false,false,-1]";

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(Color.rgb(17, 20, 23));
        getWindow().setNavigationBarColor(Color.rgb(17, 20, 23));
        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(17, 20, 23));
        content = new FrameLayout(this);
        content.addView(webView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the WebView so it draws on top of the page; being clickable, it swallows
        // touches while it is visible.
        rendererLoading = new TextView(this);
        rendererLoading.setTextColor(Color.WHITE);
        rendererLoading.setTextSize(20);
        rendererLoading.setGravity(Gravity.CENTER);
        rendererLoading.setBackgroundColor(Color.rgb(17, 20, 23));
        rendererLoading.setClickable(true);
        rendererLoading.setVisibility(View.GONE);
        content.addView(rendererLoading, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(content);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        enterFullscreen();

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(
                WebView view,
                WebResourceRequest request
            ) {
                // Navigation off the virtual host never loads in the WebView. Only a user-tapped
                // https main-frame link is handed to another app, and if no app can open it the
                // tap is dropped silently.
                if (!isLocal(request.getUrl())) {
                    if (
                        request.isForMainFrame() &&
                        request.hasGesture() &&
                        "https".equals(request.getUrl().getScheme())
                    ) {
                        try {
                            startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                request.getUrl()));
                        } catch (ActivityNotFoundException ignored) {
                        }
                    }
                    return true;
                }
                // On the local host, only the exact current play URL, including its game query,
                // may load in the main frame; every other local navigation is cancelled.
                if (
                    request.isForMainFrame() &&
                    playUrl().equals(request.getUrl().toString())
                ) return false;
                return true;
            }

            @Override
            @TargetApi(26)
            public boolean onRenderProcessGone(
                WebView view,
                RenderProcessGoneDetail detail
            ) {
                // Recovery only happens while a renderer release is being tested; returning false
                // leaves the crash to the WebView's default handling.
                if (renderer == null || !renderer.isTesting()) return false;
                // The dead view is removed and destroyed, and webView is set to null so onDestroy
                // does not destroy it again. recreate() then builds a fresh activity that starts
                // from the restored renderer.
                rollBackRenderer();
                content.removeView(view);
                view.destroy();
                webView = null;
                recreate();
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(
                WebView view,
                WebResourceRequest request
            ) {
                Uri uri = request.getUrl();
                // Returning null lets the WebView fetch non-local resources itself.
                if (!isLocal(uri)) return null;
                String path = uri.getPath();
                if (path == null || !path.startsWith("/")) {
                    return notFound();
                }
                // The leading slash is stripped; any path that AssetDownloads.safePath refuses
                // gets a 404 before any lookup.
                String filePath = path.substring(1);
                if (
                    !AssetDownloads.safePath(filePath)
                ) {
                    return notFound();
                }
                // Only a GET of the changelog goes to the network proxy; other methods fall
                // through to the ordinary asset lookup.
                if (
                    "release-changelog.json".equals(filePath) &&
                    "GET".equals(request.getMethod())
                ) {
                    return releaseHistory();
                }
                try {
                    String type;
                    // Script and stylesheet types are set explicitly because the nosniff header
                    // makes the WebView enforce MIME types. When guessContentTypeFromName returns
                    // null, the response falls back to application/octet-stream.
                    if (
                        filePath.endsWith(".js") ||
                        filePath.endsWith(".mjs")
                    ) type = "text/javascript";
                    else if (filePath.endsWith(".css")) type = "text/css";
                    else type = URLConnection.guessContentTypeFromName(filePath);
                    // renderer.active is read once, so the existence check and the open below use
                    // the same release.
                    RendererUpdates.Release activeRenderer =
                        renderer == null ? null : renderer.active;
                    // The shell is index.html plus everything under assets/. While a renderer
                    // release is active, a shell file missing from that release returns 404
                    // instead of the bundled copy, so files from two versions are never mixed; the
                    // licenses text is the one file allowed to fall back to the APK.
                    boolean shellAsset =
                        "index.html".equals(filePath) ||
                        filePath.startsWith("assets/");
                    InputStream input = shellAsset && activeRenderer != null
                        ? renderer.open(activeRenderer, filePath) : null;
                    if (
                        shellAsset && activeRenderer != null && input == null &&
                        !"assets/book-reader-licenses.txt".equals(filePath)
                    ) return notFound();
                    // Game assets come from the downloaded release held in readyAssets, which may
                    // still be null before the first finishAssets.
                    if (
                        input == null && downloads != null &&
                        isGameAsset(filePath)
                    ) {
                        input = downloads.open(
                            readyAssets, filePath);
                    }
                    Map<String, String> headers = new HashMap<>();
                    headers.put("X-Content-Type-Options", "nosniff");
                    if (shellAsset) headers.put("Cache-Control", "no-store");
                    // The last fallback is the APK's player folder. If that asset is missing, open
                    // throws and the catch below answers 404. A charset is only declared for text
                    // types.
                    return new WebResourceResponse(
                        type == null ? "application/octet-stream" : type,
                        type != null && type.startsWith("text/") ? "UTF-8" : null,
                        200,
                        "OK",
                        headers,
                        input != null ? input
                            : getAssets().open("player/" + filePath));
                } catch (IOException missing) {
                    return notFound();
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(
                WebView view,
                ValueCallback<Uri[]> callback,
                FileChooserParams parameters
            ) {
                // A new chooser request first answers the previous callback with null, since each
                // callback expects exactly one answer.
                if (pendingFile != null) pendingFile.onReceiveValue(null);
                pendingFile = callback;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                try {
                    startActivityForResult(intent, PICK_SHEET);
                } catch (ActivityNotFoundException ignored) {
                    // With no picker app the callback is cancelled at once, so the page is not
                    // left waiting.
                    pendingFile.onReceiveValue(null);
                    pendingFile = null;
                }
                return true;
            }
        });
        // The bridge appears to the page as window.NexusPlayer.
        webView.addJavascriptInterface(new SheetExport(), "NexusPlayer");
        downloads = new AssetDownloads(getFilesDir());
        // Without the asset-updates marker the assets ship inside the APK.
        boolean bundledRelease;
        try {
            // The marker file only needs to open; its contents are never read.
            getAssets().open("asset-updates.enabled").close();
            bundledRelease = false;
        } catch (IOException ignored) {
            bundledRelease = true;
        }
        // A bundled release counts as ready at once and gives downloads the hash list of the
        // shipped files.
        if (bundledRelease) {
            downloads.setPreloadedHashes(loadPreloadedHashes());
            assetsReady = true;
        }
        // Renderer updates are enabled only when the bundled config opens and parses and the
        // installed version code can be read; any failure leaves renderer null and turns them off.
        try (InputStream raw = getAssets().open("asset-update.json")) {
            renderer = new RendererUpdates(
                getFilesDir(), installedApkCode(),
                AssetDownloads.readConfig(AssetDownloads.readSmall(
                    raw, 64 * 1024)));
        } catch (Exception ignored) {
        }
        // Without renderer updates the page opens at once. Otherwise restore() runs off the UI
        // thread behind the loading overlay, and a true result leaves a status message for the
        // page.
        if (renderer == null) openPlayer();
        else {
            showRendererLoading("Opening TortaNex…");
            new Thread(() -> {
                boolean recovered = renderer.restore();
                runOnUiThread(() -> {
                    // The activity may already be gone when the restore thread finishes.
                    if (isDestroyed()) return;
                    if (recovered)
                        rendererStatus = "The previous game version was restored.";
                    openPlayer();
                });
            }, "TortaNex game startup").start();
        }
    }

    /**
     * Always loads the play URL for the current revision and then starts the pipeline;
     * prepareAssets does nothing if the pipeline is already running.
     */
    private void openPlayer() {
        rendererLoading.setVisibility(View.GONE);
        webView.loadUrl(playUrl());
        prepareAssets();
    }

    @TargetApi(28)
    private long installedApkCode() throws PackageManager.NameNotFoundException {
        PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
        // API 28 and later use the long version code; older releases use the int field.
        return Build.VERSION.SDK_INT >= 28 ?
            info.getLongVersionCode() : info.versionCode;
    }

    private String playUrl() {
        // Revision 0 gives the bare START URL, while revision 7 gives START plus "?game=7".
        // Because the URL changes with every revision, a page still showing an older revision
        // stops counting as the play page.
        int revision = renderer == null ? 0 : RendererUpdates.revision(renderer.active);
        return revision == 0 ? START : START + "?game=" + revision;
    }

    private boolean isPlayPage() {
        // Every bridge action and every pushed callback is gated on this exact-URL match.
        return webView != null && playUrl().equals(webView.getUrl());
    }

    private static boolean isGameAsset(String path) {
        // A file needs both a listed folder prefix and a listed extension, and the extension is
        // matched in lower case. For example, "sounds/Hit.OGG" qualifies, but "sounds/readme.html"
        // falls through to the APK.
        return (
            path.startsWith("library/") ||
            path.startsWith("turnip-builder/") ||
            path.startsWith("sounds/")
        ) && path.toLowerCase(Locale.ROOT).matches(
            ".*\\.(?:json|pdf|epub|md|txt|glb|gltf|bin|png|jpe?g|gif|webp|avif|ogg|mp3|wav|m4a|flac)");
    }

    private void showRendererLoading(String message) {
        rendererLoading.setText(message);
        rendererLoading.setVisibility(View.VISIBLE);
    }

    private void reportRenderer() {
        // Optional chaining makes the call a no-op when the page has not defined the callback.
        if (isPlayPage()) webView.evaluateJavascript(
            "window.__nfRendererStatus?.(" + rendererState() + ")", null);
    }

    private String rendererState() {
        // Two slots: the status text, then whether a downloaded update is waiting.
        return new JSONArray()
            .put(rendererStatus).put(rendererAvailable).toString();
    }

    private void downloadRenderer() {
        // Runs on the asset-setup thread. It returns early when renderer updates are off or a
        // release is already waiting, and a null from check() means there is nothing new.
        if (renderer == null || pendingRenderer != null) return;
        try {
            RendererUpdates.Release release = renderer.check();
            if (release == null) return;
            RendererUpdates.Release ready = renderer.download(
                release, (message, done, total) -> runOnUiThread(() -> {
                    // Renderer progress is shown only while the asset pipeline is running, since
                    // that pipeline owns the progress display.
                    if (!isDestroyed() && preparingAssets)
                        reportUpdate(message, done, total, false);
                }));
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                pendingRenderer = ready;
                rendererAvailable = true;
                rendererStatus = "Game update ready.";
                reportRenderer();
            });
        } catch (Exception ignored) {
            // On failure pendingRenderer stays null, so the next check for updates tries the
            // download again.
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                rendererStatus = "The game update could not download. Check for updates to retry.";
                reportRenderer();
            });
        }
    }

    private void rollBackRenderer() {
        // A failed rollback is ignored; the user still sees the same status and toast.
        try {
            renderer.rollback();
        } catch (Exception ignored) {
        }
        rendererStatus =
            "The game update could not load. The previous version was restored.";
        Toast.makeText(this, rendererStatus, Toast.LENGTH_LONG).show();
    }

    private void applyRenderer() {
        // Does nothing off the play page, with no downloaded release, or while the pipeline runs.
        if (
            !isPlayPage() || pendingRenderer == null ||
            preparingAssets
        ) return;
        RendererUpdates.Release release = pendingRenderer;
        try {
            // If begin throws, the pending release is kept, so the page can ask to apply it again.
            renderer.begin(release);
        } catch (Exception failure) {
            Toast.makeText(
                this,
                "The game update could not be applied.",
                Toast.LENGTH_LONG).show();
            return;
        }
        pendingRenderer = null;
        rendererAvailable = false;
        rendererStatus = "";
        showRendererLoading("Applying game update…");
        // playUrl is recomputed from renderer.active, so the page loads under its new revision
        // query.
        webView.loadUrl(playUrl());
        // A 25-second watchdog: if the same release is still being tested, because rendererReady
        // never confirmed it, the renderer is rolled back and the previous version is reloaded.
        rendererLoading.postDelayed(() -> {
            if (
                isDestroyed() || webView == null || !renderer.isTesting() ||
                renderer.active != release
            ) return;
            rollBackRenderer();
            rendererLoading.setVisibility(View.GONE);
            webView.loadUrl(playUrl());
        }, 25000);
    }

    private void reportUpdate(
        String message,
        long done,
        long total,
        boolean error
    ) {
        // A snapshot is stored for getUpdateProgress polling and pushed to the play page. Callers
        // run this on the UI thread because it touches webView.
        updateProgress = new JSONArray()
            .put(message)
            .put(done)
            .put(total)
            .put(preparingAssets)
            .put(assetsReady)
            .put(error)
            .put(storedAssetBytes)
            .toString();
        if (isPlayPage())
            webView.evaluateJavascript(
                "window.__nfUpdateProgress?.(" + updateProgress + ")",
                null);
    }

    private Map<String, String> loadPreloadedHashes() {
        Map<String, String> hashes = new HashMap<>();
        try {
            // The hash list is capped at 8 MiB. Any read or parse failure returns whatever entries
            // were collected, possibly none.
            JSONObject parsed = new JSONObject(new String(
                AssetDownloads.readSmall(getAssets().open(
                    "player/preloaded-hashes.json"), 8 * 1024 * 1024),
                StandardCharsets.UTF_8));
            Iterator<String> keys = parsed.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                hashes.put(key, parsed.getString(key));
            }
        } catch (Exception ignored) {
        }
        return hashes;
    }

    private AssetDownloads.Config updateConfig() throws Exception {
        File applied = new File(getFilesDir(), CONFIG);
        // A user-picked config always wins over the bundled one; each is read with a 64 KiB cap.
        if (applied.isFile()) return AssetDownloads.readConfig(
            AssetDownloads.readSmall(new FileInputStream(applied), 64 * 1024));
        try {
            return AssetDownloads.readConfig(
                AssetDownloads.readSmall(getAssets().open("asset-update.json"), 64 * 1024));
        } catch (FileNotFoundException ignored) {
            // With neither file present, this message reaches the page through showSetupError.
            throw new IOException(
                "Choose the update configuration supplied by your DM to download the asset library.");
        }
    }

    private void prepareAssets() {
        // The pipeline entry point; storage is measured off the UI thread before the configuration
        // is looked up.
        if (preparingAssets) return;
        preparingAssets = true;
        reportUpdate("Checking for updates…", 0, 0, false);
        new Thread(() -> {
            long stored = downloads.storedBytes();
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                storedAssetBytes = stored;
                checkForAppUpdate();
            });
        }, "TortaNex asset storage check").start();
    }

    private void checkForAppUpdate() {
        AssetDownloads.Config config;
        try {
            // A missing or invalid configuration ends the pipeline here with an error report.
            config = updateConfig();
        } catch (Exception failure) {
            showSetupError(failure);
            return;
        }
        // ApkUpdatePrompt receives a progress sink and downloadAssets as its continuation.
        apkUpdates.start(
            config,
            (message, done, total) -> reportUpdate(message, done, total, false),
            () -> downloadAssets(config));
    }

    private void downloadAssets(
        AssetDownloads.Config config
    ) {
        reportUpdate("Checking the asset library…", 0, 0, false);
        // The baseline is captured on the UI thread before the worker starts.
        long baseline = storedAssetBytes;
        new Thread(() -> {
            // The renderer download runs first on the same thread, so the asset download waits for
            // it.
            downloadRenderer();
            AssetDownloads.Release current = null;
            try {
                current = downloads.cached(config);
                // cached(config) gives the release already on disk, if any. A successful download
                // finishes online with a fresh storage measurement.
                finishAssets(downloads.download(
                    config, current, (message, done, total) -> runOnUiThread(() -> {
                    if (isDestroyed() || !preparingAssets) return;
                    // With a baseline of 100 MB and 30 MB downloaded, the display shows 130 MB;
                    // max keeps the figure from dropping.
                    storedAssetBytes = Math.max(storedAssetBytes, baseline + done);
                    reportUpdate(message, done, total, false);
                })), false, downloads.storedBytes());
            } catch (Exception failure) {
                long stored = downloads.storedBytes();
                // When a download fails but a cached release exists, the app finishes in offline
                // mode with that release instead of showing an error.
                if (current != null) {
                    finishAssets(current, true, stored);
                    return;
                }
                runOnUiThread(() -> {
                    storedAssetBytes = stored;
                    showSetupError(failure);
                });
            }
        }, "TortaNex asset setup").start();
    }

    private void showSetupError(Exception failure) {
        if (isDestroyed()) return;
        // Clearing preparingAssets lets the user retry; a null exception message is replaced with
        // a generic one.
        preparingAssets = false;
        reportUpdate(
            failure.getMessage() == null ?
                "The asset download could not finish." :
                failure.getMessage(),
            0,
            0,
            true);
    }

    private void finishAssets(
        AssetDownloads.Release release,
        boolean offline,
        long stored
    ) {
        runOnUiThread(() -> {
            if (isDestroyed()) return;
            // From here on, shouldInterceptRequest serves game assets from the new release.
            readyAssets = release;
            assetsReady = true;
            preparingAssets = false;
            storedAssetBytes = stored;
            reportUpdate(
                offline ?
                    "Ready to play with downloaded assets." :
                    "Ready to play.",
                0,
                0,
                false);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The system may have shown the bars while the app was away, and the user may be returning
        // from a settings screen with changed permissions.
        enterFullscreen();
        apkUpdates.resumed(true);
        ApkUpdateRelaunch.dismissNotification(this);
        reportUpdatePermissions();
    }

    @Override
    public void onRequestPermissionsResult(
        int request,
        String[] permissions,
        int[] results
    ) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == UPDATE_NOTIFICATIONS) reportUpdatePermissions();
    }

    private void reportUpdatePermissions() {
        // The event lets the page query canReopenAfterUpdate and canNotifyAfterUpdate again.
        if (isPlayPage()) webView.evaluateJavascript(
            "window.dispatchEvent(new Event('tortanex-update-permissions'))",
            null);
    }

    private void openUpdateSettings(Intent requested) {
        try {
            startActivity(requested);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            Toast.makeText(
                this,
                "This device does not provide that Android setting.",
                Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        apkUpdates.resumed(false);
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) enterFullscreen();
    }

    @SuppressWarnings("deprecation")
    private void enterFullscreen() {
        // On API 28 and later, content extends into short-edge display cutouts.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }
        // API 30 and later use the insets controller, where a swipe shows the bars briefly; older
        // releases use immersive-sticky flags.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller =
                getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    private static boolean isLocal(Uri uri) {
        // Both scheme and authority must match, so plain http to the same host is treated as
        // external.
        return "https".equals(uri.getScheme()) &&
            HOST.equals(uri.getAuthority());
    }

    private static WebResourceResponse notFound() {
        return new WebResourceResponse(
            "text/plain",
            "UTF-8",
            404,
            "Not Found",
            null,
            new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Runs on the WebView's request thread. Redirects are not followed, so any 3xx reply becomes a
     * 404, as do non-200 codes, timeouts after 5 seconds and I/O errors; the body is capped at 256
     * KiB.
     */
    private WebResourceResponse releaseHistory() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)
                new URL("https://changelog-host.example/updates/changelog.json")
                    .openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("Cache-Control", "no-cache");
            if (connection.getResponseCode() != 200) return notFound();
            byte[] body = AssetDownloads.readSmall(
                connection.getInputStream(), 256 * 1024);
            return new WebResourceResponse(
                "application/json", "UTF-8", 200, "OK",
                Collections.singletonMap("Cache-Control", "no-store"),
                new ByteArrayInputStream(body));
        } catch (IOException ignored) {
            return notFound();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onActivityResult(
        int request,
        int result,
        Intent data
    ) {
        super.onActivityResult(request, result, data);
        // The install-permission result is passed straight to the update prompt and ends handling.
        if (request == ApkUpdatePrompt.INSTALL_PERMISSION) {
            apkUpdates.returnedFromSettings();
            return;
        }
        if (request == PICK_UPDATE_CONFIG) {
            // A cancelled pick changes nothing.
            if (
                result == Activity.RESULT_OK && data != null &&
                data.getData() != null
            ) {
                try (InputStream input = getContentResolver()
                    .openInputStream(data.getData())) {
                    if (input == null)
                        throw new IOException("The update file could not be read.");
                    // The file is capped at 64 KiB and validated by readConfig before anything is
                    // written.
                    byte[] source = AssetDownloads.readSmall(input, 64 * 1024);
                    // Validate and install the source bytes exactly as received.
                    AssetDownloads.readConfig(source);
                    // The bytes go to a temporary file in the same directory and are then moved
                    // over CONFIG, so a half-written file never replaces the current one. The
                    // finally delete removes the temporary file if the move failed.
                    File temporary = File.createTempFile(
                        ".update-source-", ".tmp", getFilesDir());
                    try {
                        Files.write(temporary.toPath(), source);
                        Files.move(
                            temporary.toPath(),
                            new File(getFilesDir(), CONFIG).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                    } finally {
                        temporary.delete();
                    }
                    // Restarts the pipeline with the new configuration; chooseUpdateConfig already
                    // refuses to open the picker while a run is in progress.
                    prepareAssets();
                } catch (Exception failure) {
                    showSetupError(failure);
                }
            }
            return;
        }
        if (request == SAVE_SHEET) {
            // The pending export is cleared before the result is checked, so a cancelled save
            // frees the slot for the next export.
            String json = pendingExport;
            pendingExport = null;
            if (result == Activity.RESULT_OK && data != null &&
                data.getData() != null && json != null) {
                // Mode "wt" truncates an existing document before writing.
                try (OutputStream output = getContentResolver()
                    .openOutputStream(data.getData(), "wt")) {
                    if (output == null) throw new IOException("Missing output file");
                    output.write(json.getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                    Toast.makeText(this, "Could not save the sheet", Toast.LENGTH_LONG)
                        .show();
                }
            }
            return;
        }
        if (request != PICK_SHEET || pendingFile == null) return;
        // parseResult gives null on cancel, which the WebView treats as a cancelled chooser.
        Uri[] uris = WebChromeClient.FileChooserParams.parseResult(result, data);
        pendingFile.onReceiveValue(uris);
        pendingFile = null;
    }

    @Override
    protected void onDestroy() {
        // Answers any open chooser, and destroys webView only if render-process recovery has not
        // already done so.
        if (pendingFile != null) pendingFile.onReceiveValue(null);
        pendingFile = null;
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

    /**
     * The bridge methods run on a WebView background thread. Anything that touches views or
     * non-volatile state moves to the UI thread, while the getters read volatile fields directly.
     */
    public final class SheetExport {
        @JavascriptInterface
        public boolean canReopenAfterUpdate() {
            return ApkUpdateRelaunch.canReopen(PlayerActivity.this);
        }

        @JavascriptInterface
        public boolean canNotifyAfterUpdate() {
            return ApkUpdateRelaunch.canNotify(PlayerActivity.this);
        }

        @JavascriptInterface
        public void manageUpdateReopen() {
            runOnUiThread(() -> {
                if (!isPlayPage()) return;
                openUpdateSettings(new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            });
        }

        @JavascriptInterface
        public void manageUpdateNotifications() {
            runOnUiThread(() -> {
                if (!isPlayPage()) return;
                // On API 33 and later, the runtime notification permission is requested only once,
                // recorded in preferences, and the result returns through
                // onRequestPermissionsResult. After that, or when the permission is already
                // granted, the app's notification settings open instead.
                if (
                    Build.VERSION.SDK_INT >= 33 &&
                    checkSelfPermission(
                        Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED &&
                    !getPreferences(MODE_PRIVATE).getBoolean(
                        "asked-update-notifications", false)
                ) {
                    getPreferences(MODE_PRIVATE).edit()
                        .putBoolean("asked-update-notifications", true)
                        .apply();
                    requestPermissions(
                        new String[] {Manifest.permission.POST_NOTIFICATIONS},
                        UPDATE_NOTIFICATIONS);
                } else {
                    openUpdateSettings(new Intent(
                        Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(
                            Settings.EXTRA_APP_PACKAGE, getPackageName()));
                }
            });
        }

        @JavascriptInterface
        public void checkForUpdates() {
            runOnUiThread(() -> {
                // Manual checks run the same pipeline as startup; a run already in progress makes
                // this a no-op.
                if (!isPlayPage()) return;
                prepareAssets();
            });
        }

        @JavascriptInterface
        public String getUpdateProgress() {
            // Returns the last snapshot written by reportUpdate.
            return updateProgress;
        }

        @JavascriptInterface
        public String getRendererStatus() {
            return rendererState();
        }

        @JavascriptInterface
        public void applyRendererUpdate() {
            runOnUiThread(() -> {
                if (!isDestroyed()) applyRenderer();
            });
        }

        @JavascriptInterface
        public void rendererReady(int revision) {
            runOnUiThread(() -> {
                // The page reports the revision it booted. Confirmation happens only if that
                // revision equals the release under test on the current play page, so a page from
                // an older revision cannot confirm a newer one.
                if (
                    isDestroyed() || renderer == null ||
                    !renderer.isTesting() || !isPlayPage() ||
                    revision != RendererUpdates.revision(renderer.active)
                ) return;
                try {
                    // Once confirmed, the test is over and the 25-second watchdog finds nothing to
                    // roll back. If confirm throws, nothing else changes and the overlay stays up.
                    renderer.confirm();
                    rendererLoading.setVisibility(View.GONE);
                    rendererStatus = "Game update applied.";
                    reportRenderer();
                } catch (Exception ignored) {
                }
            });
        }

        @JavascriptInterface
        public void chooseUpdateConfig() {
            runOnUiThread(() -> {
                // Picking a new configuration is refused while the pipeline runs.
                if (preparingAssets || !isPlayPage()) return;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*");
                try {
                    startActivityForResult(intent, PICK_UPDATE_CONFIG);
                } catch (ActivityNotFoundException ignored) {
                    reportUpdate(
                        "No file picker is available.", 0, 0, true);
                }
            });
        }

        @JavascriptInterface
        public void checkUpdateStatus() {
            // The whole check runs on its own thread and always ends by pushing one status string
            // and an availability flag.
            new Thread(() -> {
                String status;
                boolean update = false;
                try {
                    AssetDownloads.Config config = updateConfig();
                    PackageInfo installed = getPackageManager().getPackageInfo(
                            getPackageName(), 0);
                    // Checks go in priority order: APK update, downloaded renderer, renderer
                    // check, then the asset manifest version.
                    ApkUpdates.Release apkUpdate = ApkUpdates.check(
                        config, getPackageName(), installedApkCode());
                    if (apkUpdate != null) {
                        update = true;
                        status = "App update v" + apkUpdate.version
                            + " is ready to install.";
                    } else if (rendererAvailable) {
                        status = "Game update ready to apply.";
                    } else if (renderer != null && renderer.check() != null) {
                        update = true;
                        status = "A game update is available.";
                    } else {
                        HttpURLConnection connection = AssetDownloads.connect(
                            config, AssetDownloads.TARGET + "/latest.json", true);
                        try {
                            // The manifest is capped at 24 MiB and verified against the
                            // configuration before its version is read. Until a release is
                            // ready, the server's release is reported as an update.
                            String version = AssetDownloads.verifiedManifest(
                                AssetDownloads.readSmall(
                                    connection.getInputStream(),
                                    AssetDownloads.MANIFEST_LIMIT),
                                config).getString("version");
                            if (
                                readyAssets != null &&
                                version.equals(readyAssets.version))
                                status = "You have the current release (v"
                                    + installed.versionName + ").";
                            else {
                                update = true;
                                status = "Asset update v" + version
                                    + " is ready to install.";
                            }
                        } finally {
                            connection.disconnect();
                        }
                    }
                } catch (Exception failure) {
                    // A failure with an empty message is reported as an unreachable server.
                    String detail = failure.getMessage();
                    status = detail == null || detail.isEmpty()
                        ? "Could not reach the update server."
                        : "Update check failed: " + detail;
                }
                // JSONObject.quote turns the status into a valid JavaScript string literal before
                // it is put into the script.
                String quoted = JSONObject.quote(status);
                boolean available = update;
                runOnUiThread(() -> {
                    if (webView != null && !isDestroyed())
                        webView.evaluateJavascript(
                            "window.__nfUpdateStatus && window.__nfUpdateStatus("
                                + quoted + "," + available + ")",
                            null);
                });
            }, "TortaNex update check").start();
        }

        @JavascriptInterface
        public void saveSheet(String requestedName, String json) {
            // A null argument or JSON over 4,000,000 characters is ignored without any reply to
            // the page.
            if (
                requestedName == null || json == null ||
                json.length() > 4_000_000
            ) return;
            runOnUiThread(() -> {
                if (pendingExport != null || !isPlayPage()) return;
                pendingExport = json;
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/json");
                intent.putExtra(
                    Intent.EXTRA_TITLE,
                    requestedName.replaceAll("[^a-zA-Z0-9 _-]", "") + ".json");
                try {
                    startActivityForResult(intent, SAVE_SHEET);
                } catch (ActivityNotFoundException ignored) {
                    // With no document picker the export slot is freed at once, so a later save
                    // can start.
                    pendingExport = null;
                    Toast.makeText(
                        PlayerActivity.this,
                        "No document picker available",
                        Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
