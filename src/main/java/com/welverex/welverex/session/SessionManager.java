package com.welverex.welverex.session;

/**
 * The one session of the app: prepared when a page load or login is about to begin,
 * started once the page or the bridge has answered.
 */
public class SessionManager {
    static SessionManager instance;

    private boolean started;

    public static SessionManager getInstance() {
        return instance;
    }

    public static void prepare() {
        instance.started = false;
    }

    public static void start() {
        instance.started = true;
    }

    public boolean isStarted() {
        return started;
    }
}
