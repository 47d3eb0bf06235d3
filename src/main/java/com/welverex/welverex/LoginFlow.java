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
    private LoginApi store;

    public LoginFlow(Activity activity, FlowListener listener, LoginApi store) {
        this.activity = activity;
        this.listener = listener;
        this.store = store;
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
        store.authenticate(activity, new LoginApi.LoginListener() {
            @Override
            public void onSuccess() {
                listener.onLoggedIn();
            }
        });
    }
}
