/*
 * Each answer is kept as its JSON text under the key itself, and its save time is kept as a long
 * under the key with TIME_PREFIX in front. Both are written in one edit.
 */
package com.zalnovio.app.core.network.cache;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ICacheManager kept in a shared preferences file of its own, so answers outlive the process.
 */
public class SharedPreferencesCacheManager implements ICacheManager {

    private static final String PREFERENCES_NAME = "services_cache";
    private static final String TIME_PREFIX = "time:";

    private final SharedPreferences mPreferences;

    public SharedPreferencesCacheManager(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void put(String key, JSONObject value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a get right after put already sees the new answer.
        mPreferences.edit().putString(key, value.toString())
                .putLong(TIME_PREFIX + key, System.currentTimeMillis()).apply();
    }

    @Override
    public JSONObject get(String key) {
        String value = mPreferences.getString(key, null);
        try {
            // Text that no longer parses as a JSON object counts as no answer.
            return value == null ? null : new JSONObject(value);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public long getSaveTime(String key) {
        return mPreferences.getLong(TIME_PREFIX + key, 0);
    }
}
