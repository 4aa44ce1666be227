/*
 * Keeps one application context in a static field and opens the default preferences on every call,
 * so all instances are interchangeable and init must run before any read or write.
 */
package com.mellario.camerafind.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in its default shared preferences. App hands it the context at start.
 */
public class Common {
    private static Context context;

    public static void init(Context context) {
        // The application context is stored rather than the one passed in, so the static field
        // never keeps an activity alive.
        Common.context = context.getApplicationContext();
    }

    /**
     * False when the key was never set.
     */
    public boolean readSharedPreferencesByBool(String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    public void writeSharedPreferencesByBool(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
