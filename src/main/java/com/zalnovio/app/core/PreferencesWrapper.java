/*
 * Reads go straight to one SharedPreferences file, while every save and remove goes into a single
 * shared editor. A save with commit true, or a call to commit(), writes all edits pending so far,
 * from any caller, and the next save starts a fresh editor. init must run before any other call,
 * since every method uses the preferences it opens.
 */
package com.zalnovio.app.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the app's shared preferences. Saves with commit false are kept in a pending
 * editor until commit() (or a later save with commit true) writes them.
 */
public final class PreferencesWrapper {

    private static final String PREFERENCES_NAME = "app_preferences";

    private static SharedPreferences sPreferences;
    private static SharedPreferences.Editor sEditor;

    private PreferencesWrapper() {
    }

    public static void init(Context context) {
        sPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Edits pending from an earlier init are dropped, not written.
        sEditor = null;
    }

    public static String getStringValue(String key) {
        return getStringValue(key, null);
    }

    public static String getStringValue(String key, String defaultValue) {
        return sPreferences.getString(key, defaultValue);
    }

    public static int getIntValue(String key, int defaultValue) {
        return sPreferences.getInt(key, defaultValue);
    }

    public static Long getLongValue(String key, Long defaultValue) {
        // Checks contains first, so an absent key returns defaultValue (which may be null) rather
        // than 0.
        return sPreferences.contains(key) ? Long.valueOf(sPreferences.getLong(key, 0)) : defaultValue;
    }

    public static boolean getBooleanValue(String key) {
        return sPreferences.getBoolean(key, false);
    }

    public static void saveString(String key, String value, boolean commit) {
        editor().putString(key, value);
        // Example: saveInt("a", 1, false) followed by saveString("b", "x", true) writes both
        // values in one commit.
        commitIf(commit);
    }

    public static void saveInt(String key, int value, boolean commit) {
        editor().putInt(key, value);
        commitIf(commit);
    }

    public static void saveLong(String key, long value, boolean commit) {
        editor().putLong(key, value);
        commitIf(commit);
    }

    public static void saveBoolean(String key, boolean value, boolean commit) {
        editor().putBoolean(key, value);
        commitIf(commit);
    }

    public static void removeValue(String key, boolean commit) {
        editor().remove(key);
        commitIf(commit);
    }

    public static synchronized void commit() {
        if (sEditor != null) {
            // commit writes to storage before it returns. Clearing the editor afterwards makes the
            // next save open a new one.
            sEditor.commit();
            sEditor = null;
        }
    }

    private static synchronized SharedPreferences.Editor editor() {
        if (sEditor == null) {
            sEditor = sPreferences.edit();
        }
        return sEditor;
    }

    private static void commitIf(boolean commit) {
        if (commit) {
            commit();
        }
    }
}
