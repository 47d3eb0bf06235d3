/*
 * Runs a login attempt: start proceeds only when saved credentials exist, then
 * LoginApi.authenticate runs against the activity and success is reported through
 * FlowListener.onLoggedIn. With no saved credentials, start reports onCancelled right away and
 * nothing is authenticated.
 */
package com.welverex.welverex;

import android.app.Activity;

import com.welverex.welverex.auth.LoginApi;

public class LoginFlow {
    public interface FlowListener {
        void onLoggedIn();
        void onCancelled();
    }

    private Activity activity;
    private FlowListener listener;
    private LoginApi loginApi;

    public LoginFlow(Activity activity, FlowListener listener, LoginApi loginApi) {
        this.activity = activity;
        this.listener = listener;
        this.loginApi = loginApi;
    }

    public void start() {
        Credentials credentials = Credentials.loadCredentials(activity);
        if (credentials == null) {
            listener.onCancelled();
        } else {
            showLogin();
        }
    }

    public void showLogin() {
        loginApi.authenticate(activity, new LoginApi.LoginListener() {
            @Override
            public void onSuccess() {
                // MainActivity answers this by running autoLogin again.
                listener.onLoggedIn();
            }
        });
    }
}
