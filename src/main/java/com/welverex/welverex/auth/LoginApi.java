/*
 * Starts a platform fingerprint scan and passes only an accepted fingerprint on to a one-method
 * listener.
 */
package com.welverex.welverex.auth;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

public class LoginApi {
    public interface LoginListener {
        void onSuccess();
    }

    /** Asks the device to authenticate the user by fingerprint; calls onSuccess() once one is accepted. */
    public void authenticate(Activity activity, final LoginListener listener) {
        FingerprintManager manager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
        // Without a fingerprint service the call ends here and the listener is never called.
        if (manager == null) {
            return;
        }
        // Only success is overridden, so failed or erroring scans never reach the listener.
        manager.authenticate(null, new CancellationSignal(), 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                listener.onSuccess();
            }
        }, null);
    }
}
