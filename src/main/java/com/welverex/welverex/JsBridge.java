/*
 * Exposes methods to page JavaScript, registered by MainActivity under the name "Android", for
 * biometric requests, login credentials and session status. Calls are forwarded to a
 * BridgeListener, optionally echoed in debug toasts, and each exposed method ends by starting
 * SessionManager if it is not yet started. JavascriptInterface methods run on a WebView background
 * thread, so listeners must move UI work to the main thread themselves.
 */
package com.welverex.welverex;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.welverex.welverex.session.SessionManager;

public class JsBridge
{
    Context context;
    boolean debugToasts;
    BridgeListener listener;

    /**
     * Callbacks arrive on the JavaScript bridge thread, not the main thread.
     */
    public interface BridgeListener {
        void onBiometricsRequested();
        void onSessionExpired();
        void onSessionValid();
    }

    JsBridge(Context context, boolean debugToasts, BridgeListener listener) {
        this.context = context;
        this.debugToasts = debugToasts;
        this.listener = listener;
    }

    @JavascriptInterface
    public void invokeBiometrics() {
        if (listener != null) {
            this.listener.onBiometricsRequested();
        }

        if (!SessionManager.getInstance().isStarted()) {
            SessionManager.start();
        }
    }

    @JavascriptInterface
    public void loggedIn(String usernameAndPassword) {
        if (debugToasts) {
            String toastText = "logged in using credentials: " + usernameAndPassword;
            Toast.makeText(this.context, toastText, Toast.LENGTH_LONG).show();
        }

        if (!SessionManager.getInstance().isStarted()) {
            SessionManager.start();
        }
    }

    @JavascriptInterface
    public void login(String usernameAndPassword) {
        if (debugToasts) {
            String toastText = "log in credentials received: " + usernameAndPassword;
            Toast.makeText(this.context, toastText, Toast.LENGTH_LONG).show();
        }
        // Malformed input parses to null and nothing is saved, leaving any earlier credentials in
        // place.
        Credentials credentials = Credentials.parse(usernameAndPassword);
        if (credentials != null) {
            Credentials.saveCredentials(this.context, credentials.username, credentials.password);
        }

        if (!SessionManager.getInstance().isStarted()) {
            SessionManager.start();
        }
    }

    @JavascriptInterface
    public void userSessionCallback(int statusCode) {
        if (debugToasts) {
            String toastText = "user session callback received: " + statusCode;
            Toast.makeText(this.context, toastText, Toast.LENGTH_LONG).show();
        }

        if (listener != null) {
            // Only status 401 counts as expired; every other code, including errors, is reported
            // as a valid session.
            if (statusCode == 401) {
                listener.onSessionExpired();
            } else {
                listener.onSessionValid();
            }
        }

        if (!SessionManager.getInstance().isStarted()) {
            SessionManager.start();
        }
    }
}
