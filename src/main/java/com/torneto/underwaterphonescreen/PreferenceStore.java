package com.torneto.underwaterphonescreen;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings, one store per app over its SharedPreferences. */
public class PreferenceStore {

    private final SharedPreferences preferences;

    private PreferenceStore(Context context) {
        preferences = context.getSharedPreferences("water_settings", Context.MODE_PRIVATE);
    }

    /** A view of the app's one preferences file, which Android keeps once per app. */
    public static PreferenceStore getInstance(Context context) {
        // Each call makes a new wrapper, but Android keeps one SharedPreferences object per file
        // name in a process, so a save made through one store is seen by all the others.
        return new PreferenceStore(context);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public String getString(String key) {
        // A key that was never saved reads as null.
        return preferences.getString(key, null);
    }

    public void saveBoolean(String key, boolean value) {
        // apply() changes the in-memory values at once and writes the file later, without
        // reporting whether the write failed.
        preferences.edit().putBoolean(key, value).apply();
    }

    public void saveInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void saveString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
