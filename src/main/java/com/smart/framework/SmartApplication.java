/*
 * Keeps the one application instance in a static field once onCreate runs, reads the backend
 * address from a string resource, and reads and writes one private preferences file by key. Static
 * callers reach it through REF_SMART_APPLICATION, which stays null until onCreate has run.
 */
package com.smart.framework;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.soltadex.deeplinkin.R;

/**
 * The application: one app-wide instance that knows the backend's address and keeps the
 * shared preferences.
 */
public class SmartApplication extends Application {

    public static SmartApplication REF_SMART_APPLICATION;

    private static final String PREFERENCES_NAME = "SmartPreferences";

    public String DOMAIN_NAME;

    @Override
    public void onCreate() {
        super.onCreate();
        REF_SMART_APPLICATION = this;
        DOMAIN_NAME = getString(R.string.server_url);
    }

    public SharedPreferences readSharedPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void writeSharedPreferences(String key, String value) {
        // apply() updates the in-memory preferences at once and writes the file in the background,
        // so a read right after sees the new value.
        readSharedPreferences().edit().putString(key, value).apply();
    }

    public void writeSharedPreferences(String key, boolean value) {
        readSharedPreferences().edit().putBoolean(key, value).apply();
    }
}
