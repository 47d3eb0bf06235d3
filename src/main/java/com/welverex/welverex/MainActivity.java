/*
 * Hosts the site in a WebView. onCreate finds the views, styles them and configures the WebView:
 * cookies, JavaScript, the "Android" bridge, a user-agent suffix and both clients. It then loads
 * the start page with an extra header. Links to the three app hosts stay in the WebView with that
 * header, and any other link goes to an external app. The bridge drives a login curtain: a
 * biometrics request runs LoginFlow, success leads to autoLogin, and the page's session callback
 * hides the curtain again. SessionManager is prepared before loads and started by a finished page,
 * full progress or any bridge call. The TEST extra stops onCreate after styling, leaving the
 * WebView unconfigured.
 */
package com.welverex.welverex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.welverex.welverex.auth.LoginApi;
import com.welverex.welverex.session.AppInit;
import com.welverex.welverex.session.SessionManager;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity {
    public WebView webView;

    private ProgressBar progressBar;
    private ProgressBar loginProgressBar;
    public String url;
    private RelativeLayout loginCurtain;

    /**
     * Appended once to the WebView's default user agent by appendUserAgent.
     */
    public static String USER_AGENT_SUFFIX = "/AndroidWrapperApp";
    public static String EXTRA_SHOW_TOAST = "SHOWTOAST";
    public static String EXTRA_TEST = "TEST";

    /**
     * Sent as a request header on the initial load and on every in-app link that routeUrl loads.
     */
    private static String HEADER_KEY = "MOBILE_APP";
    private static String HEADER_VALUE = "ANDROID";

    LoginFlow loginFlow;

    boolean testMode = false;
    boolean showToast = false;
    /**
     * True when the activity is rebuilt from saved state or after the first finished page;
     * setupWebView skips its initial load when it is set.
     */
    boolean pageLoaded = false;

    public String host = "casino.operator.example";

    public LoginFlow.FlowListener flowListener = new LoginFlow.FlowListener() {
        @Override
        public void onLoggedIn() {
            retryLogin();
        }

        // Without saved credentials nothing else happens; the curtain keeps whatever visibility it
        // already has.
        @Override
        public void onCancelled() {

        }
    };

    public JsBridge.BridgeListener bridgeListener = new JsBridge.BridgeListener() {
        @Override
        public void onBiometricsRequested() {
            loginFlow.start();
        }

        @Override
        public void onSessionValid() {
            // Bridge callbacks arrive off the main thread, so the work is moved to the main
            // thread, where new Handler() binds to the main looper; the curtain then hides 600 ms
            // later.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loginCurtain.setVisibility(View.GONE);
                            loginProgressBar.setVisibility(View.GONE);
                        }
                    }, 600);
                }
            });
        }

        @Override
        public void onSessionExpired() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loginCurtain.setVisibility(View.GONE);
                    loginProgressBar.setVisibility(View.GONE);
                    // Clearing the stored pair makes later LoginFlow.start calls report
                    // onCancelled until the page sends new credentials through login.
                    Credentials.saveCredentials(MainActivity.this, null, null);
                }
            });
        }
    };

    /**
     * Both spinners and the curtain start hidden; autoLogin and WebChromeClient progress show them
     * later.
     */
    private void applyStyling() {
        progressBar.setVisibility(View.GONE);
        // Tint the Web View loading ProgressBar with the green color
        progressBar.getIndeterminateDrawable().setColorFilter(0xFF17BB6D, PorterDuff.Mode.MULTIPLY);

        loginCurtain.setVisibility(View.GONE);
        loginProgressBar.setVisibility(View.GONE);
        // Tint the fullscreen login ProgressBar with the green color
        loginProgressBar.getIndeterminateDrawable().setColorFilter(0xFF17BB6D, PorterDuff.Mode.MULTIPLY);

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
    }

    /**
     * Each call appends the suffix again, so it is called once, from setupWebView.
     */
    public void appendUserAgent() {
        String ua = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(ua + USER_AGENT_SUFFIX);
    }

    public void routeUrl(WebView webView, String url)
    {

        // URLs without a host, such as mailto:, give null here, match none of the hosts and go to
        // the external intent.
        String urlHost = Uri.parse(url).getHost();
        if ("casino.operator.example".equals(urlHost) ||
                "keno.operator.example".equals(urlHost) ||
                "sport.operator.example".equals(urlHost)) {

            Map<String, String> headers = new HashMap<>();
            headers.put(HEADER_KEY, HEADER_VALUE);
            webView.loadUrl(url, headers);
        } else {
            /* This url is not under the umbrella of our app, launch a browser with it */
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(viewIntent);
        }
    }

    public interface ReadyCallback {
        void onReady();
    }

    /**
     * runOnUiThread runs at once when already on the main thread, so from onCreate setupWebView
     * finishes before loginFlow is created.
     */
    public void runWhenReady(final ReadyCallback onReady) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupWebView(onReady);
            }
        });

    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private static String escapeJs(String value) {
        // Backslashes are escaped first so that the backslashes added before quotes and line
        // breaks are not doubled; O'B\ becomes O\'B\\.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Shows the curtain and spinner, then, when credentials are stored, runs a javascript: URL
     * that calls the page's login function and Android.loggedIn with the escaped pair. Without
     * credentials the curtain stays up until the page calls userSessionCallback.
     */
    public void autoLogin() {
        final Credentials credentials = Credentials.loadCredentials(this);
        SessionManager.prepare();
        webView.post(new Runnable() {
            @Override
            public void run() {
                loginCurtain.setVisibility(View.VISIBLE);
                loginProgressBar.setVisibility(View.VISIBLE);
                if (credentials != null) {
                    String username = escapeJs(credentials.username);
                    String password = escapeJs(credentials.password);

                    String script = "javascript:(function() {" +
                            "login('" + username + "','" + password + "');" +
                            "Android.loggedIn('username=" + username + "&password=" + password + "')" +
                            "})()";
                    webView.loadUrl(script);
                }
            }
        });


    }

    /**
     * Does nothing when the layout has no webview; the bridge, user agent and clients are all set
     * before the first loadUrl so the start page gets them.
     */
    public void setupWebView(final ReadyCallback onReady) {

        if (webView != null) {

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.setAcceptThirdPartyCookies(webView, true);
            }

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            webView.getSettings().setDomStorageEnabled(true);

            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

            // Register the js bridge.
            webView.addJavascriptInterface(new JsBridge(this, showToast, bridgeListener), "Android");
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            appendUserAgent();

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(final WebView view, String url)
                {
                    // Logs only whether any cookie exists for the finished URL, not the cookie
                    // values.
                    Log.d("COOKIE", "Cookies present: " + (CookieManager.getInstance().getCookie(url) != null));

                    if (!SessionManager.getInstance().isStarted()) {
                        SessionManager.start();
                    }

                    // Runs after every finished page, not just the first; onCreate passes null.
                    if (onReady != null) {
                        onReady.onReady();
                    }

                    if (MainActivity.this.pageLoaded == false) {
                        MainActivity.this.pageLoaded = true;
                    }
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // Only a failed DNS lookup for the main page shows the dialog and blanks the
                    // WebView; other errors are only logged.
                    if (error.getErrorCode() == ERROR_HOST_LOOKUP && request.isForMainFrame()) {
                        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                        alertDialog.setTitle("Connection problem");
                        alertDialog.setMessage("There was a problem loading this page. Please make sure you are connected to the internet and try again.");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                        webView.loadUrl("about:blank");
                    }

                    Log.e("MainActivity", "onReceivedError: " + error.getDescription());
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Every SSL error cancels the load; no path lets it proceed.
                    if (handler != null) {
                        handler.cancel();
                    } else {
                        super.onReceivedSslError(view, null, error);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    // Returning true stops the WebView's own load, so each navigation the page
                    // starts goes through routeUrl, and in-app hosts are reloaded with the header.
                    routeUrl(webView, url);
                    return true;
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    Log.d("WRAPPERWEBVIEW", consoleMessage.message() + " -- From line "
                            + consoleMessage.lineNumber() + " of "
                            + consoleMessage.sourceId() );
                    return super.onConsoleMessage(consoleMessage);
                }

                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // The bar is shown on every progress step and hidden at 100, which also starts
                    // the session if needed.
                    progressBar.setVisibility(View.VISIBLE);

                    if (progress == 100) {
                        progressBar.setVisibility(View.GONE);
                        if (!SessionManager.getInstance().isStarted()) {
                            SessionManager.start();
                        }
                    }
                }
            });

            Map<String, String> headers = new HashMap<>();
            headers.put(HEADER_KEY, HEADER_VALUE);

            SessionManager.prepare();
            // A recreated screen gets its page back from the saved state instead.
            if (!pageLoaded) {
                webView.loadUrl(this.url, headers);
            }
        }
    }

    public void retryLogin() {
        autoLogin();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_main);
        AppInit.init();

        url = "https://" + host;

        progressBar = findViewById(R.id.progressBar);
        loginProgressBar = findViewById(R.id.loginProgressBar);

        webView = findViewById(R.id.webview);
        loginCurtain = findViewById(R.id.loginCurtain);

        applyStyling();

        // In test mode the WebView is never configured and loginFlow stays null.
        testMode = getIntent().getBooleanExtra(EXTRA_TEST, false);
        showToast = getIntent().getBooleanExtra(EXTRA_SHOW_TOAST, false);
        if (testMode) {
            return;
        }

        // Saved state means onRestoreInstanceState will restore the WebView's pages, so the
        // initial load is skipped.
        pageLoaded = savedInstanceState != null;
        runWhenReady(null);
        loginFlow = new LoginFlow(this, flowListener, new LoginApi());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and only finishes the activity when there is none.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }
}
