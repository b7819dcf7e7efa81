/*
 * Stand-in for com.joe.androidkeystore (not served by any registry): real AES-GCM encryption of
 * strings, with its key kept through SharedPreferencesHelper.
 * Keeps the key in the app's private preferences.
 */
package com.joe.androidkeystore;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHelper {

    private static final String PREFERENCES = "com.joe.androidkeystore";
    private final SharedPreferences preferences;

    public SharedPreferencesHelper(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }
}
