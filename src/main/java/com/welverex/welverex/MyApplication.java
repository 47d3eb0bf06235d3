/*
 * Starts the OneSignal push SDK when the process starts, showing pushes that arrive while the app
 * is open as notifications.
 */
package com.welverex.welverex;

import android.app.Application;

import com.onesignal.OneSignal;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .a(true)
                .init();
    }
}
