/*
 * Wraps the "SafetyPhone" SharedPreferences file behind one shared instance and picks the typed
 * store or read by each value's runtime type. getInstance rebinds prefs and editor from the given
 * context on every call. put and get therefore work only after getInstance has run at least once.
 */
package com.dortefen.xxzl.ianus.safety;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public static Prefs getInstance(Context context) {
        SingletonHolder.instance.prefs = context.getSharedPreferences("SafetyPhone", Context.MODE_PRIVATE);
        SingletonHolder.instance.editor = SingletonHolder.instance.prefs.edit();
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static Prefs instance = new Prefs();
    }

    public void put(final String key, final Object value) {


        // The branch is chosen by the value's runtime type. Any other type, such as a Double, is
        // saved as its toString() text.
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (int) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (float) value);
        } else {
            editor.putString(key, value.toString());
        }

        // apply() updates the in-memory values at once and writes them to disk asynchronously.
        editor.apply();
    }

    public Object get(String key, Object defaultValue) {

        // The default's type decides which getter runs. A null or unlisted default falls through
        // to getString with a null default. If the stored value has a different type, the getter
        // throws ClassCastException.
        if (defaultValue instanceof String) {
            return prefs.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return prefs.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return prefs.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return prefs.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Long) {
            return prefs.getLong(key, (Long) defaultValue);
        }

        return prefs.getString(key, null);
    }
}
