/*
 * Launches the app and MainActivity the way a device would and prints the first URL the WebView
 * loaded with its extra headers; it asserts nothing.
 */
package com.welverex.welverex;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The start: Robolectric starts the app (MyApplication) and launches MainActivity as Android does. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // setup() runs the launch lifecycle through visible before the WebView is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView webView = shadowOf(activity.webView);
        System.out.println("MainActivity loaded " + webView.getLastLoadedUrl()
                + " with headers " + webView.getLastAdditionalHttpHeaders());
    }
}
