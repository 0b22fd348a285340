/*
 * Robolectric tests of PlayerActivity's WebView host: the pages it serves on the
 * appassets.androidplatform.net origin, the navigations it lets through, and the bridge the page
 * calls as NexusPlayer, reached by page(activity). The bridge's saveSheet and the WebView's file
 * input both go through the system document pickers, and each picker's answer comes back through
 * the activity's result. A small shadow supplies FileChooserParams.parseResult for the file input.
 * The last test covers the calls that let the page check and manage the notification and overlay
 * permissions used after an update.
 */
package com.tortanex.player;

import static com.tortanex.player.PlayerHarness.START;
import static com.tortanex.player.PlayerHarness.body;
import static com.tortanex.player.PlayerHarness.document;
import static com.tortanex.player.PlayerHarness.get;
import static com.tortanex.player.PlayerHarness.launch;
import static com.tortanex.player.PlayerHarness.page;
import static com.tortanex.player.PlayerHarness.request;
import static com.tortanex.player.PlayerHarness.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    @Test
    public void startLoadsThePlayPageServedFromTheApk() throws Exception {
        PlayerActivity activity = launch().get();
        // The window lets the page draw into the display cutout on its short edges.
        assertEquals(START, webView(activity).getUrl());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
            activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        WebResourceResponse page = get(activity, "index.html");
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        // The served page carries nosniff and no-store, so the WebView neither guesses its type
        // nor keeps a cached copy.
        assertEquals("nosniff", page.getResponseHeaders().get("X-Content-Type-Options"));
        assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
        assertTrue(body(page).contains("NexusPlayer"));
        // A path that climbs out of assets with .. is refused with 404 even though it would
        // resolve to the existing index.html.
        assertEquals(404, get(activity, "assets/../index.html").getStatusCode());
        assertEquals(404, get(activity, "assets/missing.js").getStatusCode());
    }

    @Test
    public void onlyATappedHttpsLinkLeavesTheAppAndOnlyThePlayUrlLoads() {
        PlayerActivity activity = launch().get();
        WebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A tapped https link opens outside the app as ACTION_VIEW; returning true keeps the
        // WebView from loading it itself.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.com/rules", true)));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.com/rules"), opened.getData());
        // An untapped https navigation and a tapped http one are blocked as well, and neither
        // starts an activity.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.com/ad", false)));
        assertTrue(client.shouldOverrideUrlLoading(view, request("http://example.com/", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Other pages on the app's own origin are blocked too; START loads even without a gesture.
        assertTrue(client.shouldOverrideUrlLoading(
            view, request("https://appassets.androidplatform.net/other.html", true)));
        assertFalse(client.shouldOverrideUrlLoading(view, request(START, false)));
    }

    @Test
    public void saveSheetWritesTheJsonToTheChosenDocumentOneAtATime() throws Exception {
        ActivityController<PlayerActivity> controller = launch();
        PlayerActivity activity = controller.get();
        // The suggested name drops the apostrophe, colon and slash and appends .json: "Ana's
        // sheet: 2/3" becomes "Anas sheet 23.json".
        page(activity).saveSheet("Ana's sheet: 2/3", "{\"hp\":12}");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("Anas sheet 23.json", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        // While a picker is still open, a second save starts no new picker.
        page(activity).saveSheet("Second", "{}");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        File saved = File.createTempFile("sheet", ".json");
        // The file already holds longer text than the new JSON, so reading back exactly the JSON
        // shows the document is truncated, not only overwritten from its start.
        Files.writeString(saved.toPath(), "an older and longer sheet");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, document(saved));
        assertEquals("{\"hp\":12}", Files.readString(saved.toPath()));
        // Turning the device while the picker is open keeps the activity, and with it the export.
        page(activity).saveSheet("Turned", "{\"hp\":9}");
        picker = shadowOf(activity).getNextStartedActivityForResult();
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        // The result comes back with the request code of the picker started before the turn, and
        // it still writes the pending sheet.
        controller.get().onActivityResult(picker.requestCode, Activity.RESULT_OK, document(saved));
        assertEquals("{\"hp\":9}", Files.readString(saved.toPath()));
    }

    /** Plays the WebView provider's parseResult, which Robolectric's WebView lacks. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int result, Intent data) {
            // Answers the picked URI as a one-element array only for RESULT_OK with data, and null
            // otherwise, which the cancelled case relies on.
            return result == Activity.RESULT_OK && data != null && data.getData() != null
                ? new Uri[] {data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void theFileInputGetsTheChosenDocumentOrNothing() throws Exception {
        PlayerActivity activity = launch().get();
        WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        File sheet = File.createTempFile("sheet", ".json");
        // FileChooserParams is passed as null, so the app builds its ACTION_OPEN_DOCUMENT picker
        // without reading them.
        chrome.onShowFileChooser(webView(activity), answers::add, null);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, document(sheet));
        chrome.onShowFileChooser(webView(activity), answers::add, null);
        shadowOf(activity).receiveResult(
            shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Each chooser call answers its callback exactly once: the document for OK, null for the
        // cancel.
        assertEquals(2, answers.size());
        assertArrayEquals(new Uri[] {Uri.fromFile(sheet)}, answers.get(0));
        assertNull(answers.get(1));
    }

    @Test
    public void updatePermissionsAskForNotificationsOnceThenOpenSettings() {
        PlayerActivity activity = launch().get();
        PlayerActivity.SheetExport page = page(activity);
        // Both start false: POST_NOTIFICATIONS is not granted and overlays cannot be drawn.
        assertFalse(page.canNotifyAfterUpdate());
        assertFalse(page.canReopenAfterUpdate());
        // The first call asks for POST_NOTIFICATIONS at runtime rather than opening settings.
        page.manageUpdateNotifications();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED});
        // After the grant the app evaluates JavaScript in the page that names
        // tortanex-update-permissions.
        assertTrue(shadowOf(webView(activity)).getLastEvaluatedJavascript()
            .contains("tortanex-update-permissions"));
        assertTrue(page.canNotifyAfterUpdate());
        // Once the permission is granted, a second call opens this app's notification settings
        // instead of asking again.
        page.manageUpdateNotifications();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // Reopening needs the overlay permission, which is only granted on its settings screen;
        // canReopenAfterUpdate turns true once overlays can be drawn.
        page.manageUpdateReopen();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            shadowOf(activity).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(page.canReopenAfterUpdate());
    }
}
