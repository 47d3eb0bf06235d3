package com.welverex.welverex.session;

public class AppInit {
    /** The app's start-up step: a fresh session, not started yet. */
    public static void init() {
        SessionManager.instance = new SessionManager();
    }
}
