/*
 * Exercises MainActivity and its app under Robolectric: push setup at app start, the WebView's
 * first load and settings, the progress and session hooks, which links stay in the WebView, error
 * handling, the back key and recreation after rotation. The WebView's clients are taken from its
 * shadow and called directly with chosen arguments.
 */
package com.welverex.welverex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.onesignal.OneSignal;
import com.welverex.welverex.session.SessionManager;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The site the activity loads first; other hosts under its parent domain stay in the WebView,
     * as a later test shows.
     */
    static final String URL = "https://casino.operator.example";

    static MainActivity start(Intent intent) {
        // setup() takes the activity through its launch lifecycle up to visible, so views and the
        // WebView are ready on return.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static MainActivity start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    @Test
    public void appStartInitialisesPushNotifications() {
        // The Application object is MyApplication, and the builder whose init() ran last holds it
        // as context and asks for in-focus notifications.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertSame(RuntimeEnvironment.getApplication(), OneSignal.initialized.context);
        assertEquals(OneSignal.OSInFocusDisplayOption.Notification, OneSignal.initialized.inFocusDisplaying);
    }

    @Test
    public void mainScreenLoadsTheSiteWithHeaderSettingsAndBridge() {
        MainActivity activity = start();
        ShadowWebView webView = shadowOf(activity.webView);
        assertEquals(URL, webView.getLastLoadedUrl());
        // The first load sends exactly one extra header, MOBILE_APP: ANDROID.
        assertEquals(Collections.singletonMap("MOBILE_APP", "ANDROID"), webView.getLastAdditionalHttpHeaders());
        WebSettings settings = activity.webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertTrue(settings.getUserAgentString().endsWith("/AndroidWrapperApp"));
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(webView.getJavascriptInterface("Android") instanceof JsBridge);
        // Both spinners must carry this opaque green in MULTIPLY mode; the filters are compared
        // with equals() rather than by identity.
        PorterDuffColorFilter green = new PorterDuffColorFilter(0xFF17BB6D, PorterDuff.Mode.MULTIPLY);
        for (int id : new int[] {R.id.progressBar, R.id.loginProgressBar}) {
            ProgressBar spinner = activity.findViewById(id);
            assertEquals(View.GONE, spinner.getVisibility());
            assertEquals(green, spinner.getIndeterminateDrawable().getCurrent().getColorFilter());
        }
        // The login curtain starts hidden, and the status bar takes the theme's dark primary
        // colour.
        assertEquals(View.GONE, activity.findViewById(R.id.loginCurtain).getVisibility());
        assertEquals(activity.getColor(R.color.colorPrimaryDark), activity.getWindow().getStatusBarColor());

        // With EXTRA_TEST set, the activity loads no URL and registers no bridge.
        MainActivity test = start(new Intent(activity, MainActivity.class).putExtra(MainActivity.EXTRA_TEST, true));
        assertNull(shadowOf(test.webView).getLastLoadedUrl());
        assertNull(shadowOf(test.webView).getJavascriptInterface("Android"));
    }

    @Test
    public void progressShowsWhileLoadingAndSessionStartsWhenThePageFinishes() {
        MainActivity activity = start();
        View progressBar = activity.findViewById(R.id.progressBar);
        // Neither building the activity nor page progress starts the session.
        assertFalse(SessionManager.getInstance().isStarted());
        // Progress 40 shows the bar and 100 hides it.
        shadowOf(activity.webView).getWebChromeClient().onProgressChanged(activity.webView, 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertFalse(SessionManager.getInstance().isStarted());
        shadowOf(activity.webView).getWebChromeClient().onProgressChanged(activity.webView, 100);
        assertEquals(View.GONE, progressBar.getVisibility());

        // prepare() clears the flag first, so the assertion proves onPageFinished() set it.
        SessionManager.prepare();
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, URL);
        assertTrue(SessionManager.getInstance().isStarted());
    }

    @Test
    public void operatorLinksStayInTheWebViewOthersOpenTheBrowser() {
        MainActivity activity = start();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // A subdomain of the operator domain is loaded in place with the same header, returns
        // true, and starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://keno.operator.example/draw"));
        assertEquals("https://keno.operator.example/draw", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("ANDROID", shadowOf(activity.webView).getLastAdditionalHttpHeaders().get("MOBILE_APP"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The operator host appearing only in the query string does not count; this link goes to
        // an ACTION_VIEW intent instead, still with true returned.
        String outside = "https://elsewhere.example/?next=casino.operator.example";
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, outside));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(outside), browser.getData());
    }

    @Test
    public void hostLookupErrorShowsDialogAndSslErrorCancels() {
        MainActivity activity = start();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        WebResourceError noHost = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "no host"; }
        };
        // The proxy answers getUrl() with URL and every other method, isForMainFrame() among them,
        // with mainFrame; the sub-frame pass runs first and must show no dialog or change the
        // page.
        for (boolean mainFrame : new boolean[] {false, true}) {
            WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(URL) : mainFrame);
            client.onReceivedError(activity.webView, request, noHost);
            if (!mainFrame) {
                assertNull(ShadowAlertDialog.getLatestAlertDialog());
                assertEquals(URL, shadowOf(activity.webView).getLastLoadedUrl());
            }
        }
        // After the main-frame pass a dialog titled "Connection problem" is showing and the
        // WebView was sent to about:blank.
        assertEquals("Connection problem", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("about:blank", shadowOf(activity.webView).getLastLoadedUrl());

        // A one-element array lets the anonymous handler record the call; the SslError passed is
        // null, so the client's reaction cannot read it.
        boolean[] cancelled = {false};
        client.onReceivedSslError(activity.webView, new SslErrorHandler() {
            public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void backKeyGoesBackInHistoryElseCloses() {
        MainActivity activity = start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(activity.webView).setCanGoBack(true);
        // With history, back goes back once, is consumed and keeps the activity; without history
        // it is still consumed but finishes the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(activity.webView).setCanGoBack(false);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationRestoresTheWebViewWithoutReloading() {
        // recreate() destroys and rebuilds the activity through saved state, as a rotation does.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(controller.get().webView).pushEntryToHistory(URL);
        controller.recreate();
        // The history entry comes back with the state and the new WebView got no header load, so
        // the page was restored rather than reloaded; the bridge and loginFlow are set up again.
        assertEquals(URL, controller.get().webView.getUrl());
        assertNull(shadowOf(controller.get().webView).getLastAdditionalHttpHeaders());
        assertTrue(shadowOf(controller.get().webView).getJavascriptInterface("Android") instanceof JsBridge);
        assertNotNull(controller.get().loginFlow);
    }
}
