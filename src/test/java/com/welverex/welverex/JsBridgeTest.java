/*
 * Drives the JsBridge object that a started MainActivity registers as "Android", calling it as the
 * page would. Each test then checks the stored credentials, the session flag, the login curtain
 * and what the WebView loads next. Delayed UI steps wait on the main looper until a test idles it.
 */
package com.welverex.welverex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;

import com.welverex.welverex.session.SessionManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

/** The page's calls to the bridge that MainActivity registers as "Android". */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    /**
     * JUnit builds a new instance per test, so each test gets a fresh activity and bridge.
     */
    private MainActivity activity = MainActivityTest.start();
    private JsBridge bridge = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("Android");

    private int curtain() {
        return activity.findViewById(R.id.loginCurtain).getVisibility();
    }

    @Test
    public void loginStoresWellFormedCredentialsOnly() {
        // An empty username and a missing password are both rejected, so nothing is stored; the
        // session is started anyway.
        bridge.login("username=&password=x");
        bridge.login("username=U");
        assertNull(Credentials.loadCredentials(activity));
        assertTrue(SessionManager.getInstance().isStarted());

        bridge.login("username=U&password=P");
        Credentials stored = Credentials.loadCredentials(activity);
        assertEquals("U", stored.username);
        assertEquals("P", stored.password);
    }

    @Test
    public void loggedInToastsWhenAskedAndStartsTheSession() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity toasting = MainActivityTest.start(intent.putExtra(MainActivity.EXTRA_SHOW_TOAST, true));
        ((JsBridge) shadowOf(toasting.webView).getJavascriptInterface("Android")).loggedIn("username=U&password=P");
        // With EXTRA_SHOW_TOAST set, loggedIn() toasts the credential string verbatim.
        assertEquals("logged in using credentials: username=U&password=P", ShadowToast.getTextOfLatestToast());
        assertTrue(SessionManager.getInstance().isStarted());
    }

    @Test
    public void sessionCallbackHidesCurtainAndForgetsCredentialsOn401() {
        bridge.login("username=U&password=P");
        activity.findViewById(R.id.loginCurtain).setVisibility(View.VISIBLE);
        // 401 hides the curtain at once and forgets the credentials stored just before.
        bridge.userSessionCallback(401);
        assertEquals(View.GONE, curtain());
        assertNull(Credentials.loadCredentials(activity));

        activity.findViewById(R.id.loginCurtain).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.loginProgressBar).setVisibility(View.VISIBLE);
        // 200 hides the curtain and login spinner only after 600 ms: still visible at 599, gone
        // one millisecond later.
        bridge.userSessionCallback(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(599));
        assertEquals(View.VISIBLE, curtain());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(View.GONE, curtain());
        assertEquals(View.GONE, activity.findViewById(R.id.loginProgressBar).getVisibility());
    }

    @Test
    public void biometricsLogsInWithStoredCredentials() {
        ShadowFingerprintManager fingerprint = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        // With nothing stored, no javascript: login is loaded and the site URL stays the last one
        // loaded.
        bridge.invokeBiometrics();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivityTest.URL, shadowOf(activity.webView).getLastLoadedUrl());

        bridge.login("username=O'Neil&password=P");
        bridge.invokeBiometrics();
        // A failed scan changes nothing visible; the curtain stays hidden.
        fingerprint.authenticationFails();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, curtain());

        fingerprint.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, curtain());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginProgressBar).getVisibility());
        // The apostrophe is escaped as \' in both the login() arguments and the loggedIn() string,
        // keeping the injected JavaScript string literals intact.
        assertEquals("javascript:(function() {login('O\\'Neil','P');"
                + "Android.loggedIn('username=O\\'Neil&password=P')})()",
                shadowOf(activity.webView).getLastLoadedUrl());
    }
}
