/*
 * Stand-in for the OneSignal push-notification SDK, a push service that is not rebuilt here:
 * only the members that MyApplication calls. It keeps what it was given and that init ran,
 * and reaches no network.
 */
package com.onesignal;

import android.content.Context;

public class OneSignal {
    public enum OSInFocusDisplayOption { Notification }

    /** The builder whose init() ran last, or null. */
    public static Builder initialized;

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        public final Context context;
        public OSInFocusDisplayOption inFocusDisplaying;
        public boolean a;

        Builder(Context context) {
            this.context = context;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            inFocusDisplaying = option;
            return this;
        }

        public Builder a(boolean value) {
            a = value;
            return this;
        }

        public void init() {
            initialized = this;
        }
    }
}
