package com.rentafen.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key-value store, kept in one SharedPreferences file.
 */
public class StorageShared {

    private static StorageShared instance;
    private final SharedPreferences preferences;

    private StorageShared(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("weiliaoke", Context.MODE_PRIVATE);
    }

    public static synchronized StorageShared getInstance(Context context) {
        if (instance == null) {
            instance = new StorageShared(context);
        }
        return instance;
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /** The stored value, or null when nothing is stored under key. */
    public String getString(String key) {
        return preferences.getString(key, null);
    }
}
