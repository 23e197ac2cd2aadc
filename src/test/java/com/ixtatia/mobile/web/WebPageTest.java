/*
 * Tests how MainActivity's web view deals with the page: JavaScript bridge calls, JS dialogs, link
 * handling, file picking, load errors and back navigation. Each test uses a fresh Started fixture.
 * The page helper runs bridge calls on a separate thread and joins it. The other tests reach the
 * WebViewClient and WebChromeClient through the shadow, call their callbacks directly, then press
 * dialog buttons and pump the main looper so the results arrive.
 */
package com.ixtatia.mobile.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.app.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    private Started app;

    @Before
    public void start() throws Exception {
        app = new Started();
    }

    @After
    public void stop() {
        Host.endDevice();
        app.server.stop();
    }

    /** The page calls the bridge on the WebView's own thread, as a page script does. */
    private void page(java.util.function.Consumer<MainActivity.AiirJavascript> call) throws InterruptedException {
        // The bridge object is the one registered with the web view under the name "Aiir".
        MainActivity.AiirJavascript aiir = (MainActivity.AiirJavascript) shadowOf(app.webView).getJavascriptInterface("Aiir");
        Thread bridge = new Thread(() -> call.accept(aiir));
        bridge.start();
        // Joining makes the test go on only after the bridge call has returned.
        bridge.join();
    }

    @Test
    public void changeStationLoadsTheOtherStationAndASecondStartOpensIt() throws Exception {
        String base = app.server.baseUrl();
        String gold = "0d9e7b34-52a8-4f6c-8e21-c4b7a1f09d02";
        // The JSON gives the new station's guid, config URL, API URL and splash images, and asks
        // for it to be remembered.
        page(aiir -> aiir.changeStation("station", "{\"stationguid\":\"" + gold + "\",\"legacyconfigurl\":\"" + base
                + "station2.json\",\"apiurl\":\"" + base + "api/\",\"splash\":\"" + base + "img/gold-splash.png\",\"splashhd\":\""
                + base + "img/gold-splash.png\",\"remember\":true}"));
        // Switching must load the new station's home page from the server and call the radio API
        // for its guid.
        assertTrue(Host.runUntil(() -> (base + "gold/home.html").equals(shadowOf(app.webView).getLastLoadedUrl()), 15000));
        assertTrue(app.server.requests().toString().contains("/api/radio/" + gold));

        // Launching again must fetch station2.json a second time, a count of 2, so the remembered
        // station is the one that opens.
        Host.launch();
        assertTrue(Host.runUntil(() -> app.server.requests().stream().filter(r -> r.contains("/station2.json")).count() == 2, 15000));
    }

    @Test
    public void shareOpensTheChooser() throws Exception {
        // Sharing wraps an ACTION_SEND intent, with the title as its subject, in a chooser.
        page(aiir -> aiir.share("Harbour Radio", "http://example.invalid/home.html"));
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Harbour Radio", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void jsDialogsReturnWhatTheUserChose() {
        WebChromeClient chrome = shadowOf(app.webView).getWebChromeClient();
        AtomicReference<Boolean> alert = new AtomicReference<>();
        // The JsResult reports through this callback, and getResult is true when the user
        // confirmed.
        JsResult alertResult = new JsResult(r -> alert.set(r.getResult()));
        // True means the client shows the dialog itself, titled with the station name.
        assertTrue(chrome.onJsAlert(app.webView, app.server.baseUrl(), "Hello", alertResult));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Harbour Radio", shadowOf(dialog).getTitle());
        assertEquals("Hello", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pump();
        assertTrue(alert.get());

        JsResult confirm = new JsResult(r -> {});
        chrome.onJsConfirm(app.webView, app.server.baseUrl(), "Sure?", confirm);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.pump();
        assertTrue(shadowOf(confirm).wasCancelled());

        AtomicReference<String> prompt = new AtomicReference<>();
        // The default value fills the input; pressing positive returns the edited text, and a
        // cancel would set null.
        chrome.onJsPrompt(app.webView, app.server.baseUrl(), "Your name?", "Sam",
                new JsPromptResult(r -> prompt.set(r.getResult() ? ((JsPromptResult) r).getStringResult() : null)));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.prompt_input_field);
        assertEquals("Sam", input.getText().toString());
        input.setText("Alex");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pump();
        assertEquals("Alex", prompt.get());

        AtomicReference<String> location = new AtomicReference<>();
        // Nothing is granted until the user answers; the positive button then allows the origin
        // without retaining the choice.
        chrome.onGeolocationPermissionsShowPrompt("http://example.invalid", (origin, allow, retain) -> location.set(origin + " " + allow + " " + retain));
        assertNull(location.get());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pump();
        assertEquals("http://example.invalid true false", location.get());
    }

    @Test
    public void linksOffTheStationOpenAsIntents() {
        WebViewClient client = shadowOf(app.webView).getWebViewClient();
        // Station pages return false and stay in the web view; tel: links and other hosts return
        // true and are sent on as ACTION_VIEW intents.
        assertFalse(client.shouldOverrideUrlLoading(app.webView, app.server.baseUrl() + "shows.html"));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(app.webView, "tel:+441632960001"));
        Intent call = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals(Uri.parse("tel:+441632960001"), call.getData());
        assertTrue(client.shouldOverrideUrlLoading(app.webView, "http://example.invalid/offer.html"));
        assertEquals(Uri.parse("http://example.invalid/offer.html"), shadowOf(app.activity).getNextStartedActivity().getData());
        // After this, starting an activity that nothing resolves fails, yet a spotify: link must
        // still be reported as handled.
        shadowOf(Host.app()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(app.webView, "spotify:show:1"));
    }

    @Test
    public void fileChooserReturnsThePickedFile() {
        AtomicReference<Uri[]> picked = new AtomicReference<>();
        ValueCallback<Uri[]> callback = picked::set;
        assertTrue(shadowOf(app.webView).getWebChromeClient().onShowFileChooser(app.webView, callback, null));
        ShadowActivity.IntentForResult chooser = shadowOf(app.activity).getNextStartedActivityForResult();
        Intent get = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());
        Uri photo = Uri.parse("content://media/external/images/1");
        shadowOf(app.activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, picked.get()[0]);
    }

    @Test
    public void loadErrorShowsSnackbarAndBackWalksHistory() {
        String home = shadowOf(app.webView).getLastLoadedUrl();
        // The user follows two links on the page.
        shadowOf(app.webView).pushEntryToHistory(home);
        shadowOf(app.webView).pushEntryToHistory(app.server.baseUrl() + "shows.html");
        shadowOf(app.webView).pushEntryToHistory(app.server.baseUrl() + "about.html");
        // Error code -2 on about.html must show the load-error text and move the web view back to
        // shows.html.
        shadowOf(app.webView).getWebViewClient().onReceivedError(app.webView, -2, "net::ERR_NAME_NOT_RESOLVED", app.server.baseUrl() + "about.html");
        Host.pump();
        assertTrue(shown(app.activity.getWindow().getDecorView(), app.activity.getString(R.string.error_loading_page)));
        assertEquals(app.server.baseUrl() + "shows.html", app.webView.getUrl());

        // One full back press, down then up, walks history back to home and leaves the activity
        // running.
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(home, app.webView.getUrl());
        assertFalse(app.activity.isFinishing());
    }

    /**
     * Searches the view tree depth first for a TextView whose text equals the given string
     * exactly.
     */
    private static boolean shown(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) return true;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shown(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
