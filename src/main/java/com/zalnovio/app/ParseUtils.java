/*
 * Looks up JSON strings and returns a default instead of null when the object is null or the key
 * is absent or JSON null.
 */
package com.zalnovio.app;

import org.json.JSONObject;

public final class ParseUtils {

    public static final String EMPTY_STRING = "";

    private ParseUtils() {
    }

    public static String getStringValueNotNull(JSONObject json, String key) {
        return getStringValueNotNull(json, key, EMPTY_STRING);
    }

    public static String getStringValueNotNull(JSONObject json, String key, String defaultValue) {
        if (json == null || json.isNull(key)) {
            return defaultValue;
        } else {

            // Non-string values are converted to text, so {"type": 5} gives "5".
            return json.optString(key, defaultValue);
        }
    }
}
