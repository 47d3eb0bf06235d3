/*
 * Holds a username and password pair, loading and saving it through PreferenceStore under two
 * fixed keys and parsing it from a "username=...&password=..." string sent by the page's
 * JavaScript.
 */
package com.welverex.welverex;

import android.content.Context;

import com.prefs.PreferenceStore;

public class Credentials {
    private static String KEY_USERNAME = "USER_USERNAME";
    private static String KEY_PASSWORD = "USER_PASSWORD";

    public String username;
    public String password;

    /**
     * Returns null unless both stored values are non-null, so saving nulls, as MainActivity does
     * when a session expires, makes later loads fail.
     */
    public static Credentials loadCredentials(Context context) {
        PreferenceStore prefs = new PreferenceStore(context);
        Credentials credentials = new Credentials();
        credentials.username = prefs.getString(KEY_USERNAME, null);
        credentials.password = prefs.getString(KEY_PASSWORD, null);
        if (credentials.username != null && credentials.password != null) {
            return credentials;
        }
        return null;
    }

    public static Credentials parse(String jsCredentials) {
        // Splits only at an & followed by "password=", so "username=a&b&password=c" gives
        // "username=a&b" and "password=c"; a password that itself contains "&password=" yields
        // three parts and null.
        String[] components = jsCredentials.split("&(?=password=)");
        if (components.length != 2) {
            return null;
        }
        Credentials credentials = new Credentials();
        if (components[0].startsWith("username=")) {
            // replace strips every "username=" in the component, not just the leading one.
            credentials.username = components[0].replace("username=", "");
        }

        if (components[1].startsWith("password=")) {
            credentials.password = components[1].replace("password=", "");
        }

        // A field stays null when its prefix is missing, so that case is rejected along with empty
        // values.
        if (credentials.username == null
                || credentials.password == null
                || credentials.username.equals("")
                || credentials.password.equals("")) {

            return null;
        }

        return credentials;
    }

    public static void saveCredentials(Context context, String username, String password) {
        PreferenceStore.Editor editor = new PreferenceStore(context).edit();
        editor.putString(KEY_USERNAME, username);
        editor.putString(KEY_PASSWORD, password);
        editor.apply();
    }
}
