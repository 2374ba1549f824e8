package com.zalnovio.app;

import org.json.JSONObject;

/**
 * The "settings" object of the app data, handed over when the app has loaded.
 */
public class Settings {

    private static Settings sInstance;

    private JSONObject mSettings = new JSONObject();

    public static synchronized Settings getInstance() {
        if (sInstance == null) {
            sInstance = new Settings();
        }
        return sInstance;
    }

    public void setData(JSONObject appData) {
        JSONObject settings = appData == null ? null : appData.optJSONObject("settings");
        // A missing appData or "settings" object resets to an empty object, so the getters never
        // work on null.
        mSettings = settings == null ? new JSONObject() : settings;
    }

    /**
     * The app's Facebook application id (settings.facebook.appId), or null when it has none.
     */
    public String getFacebookAppId() {
        // A missing "facebook" object gives null rather than an exception.
        JSONObject facebook = mSettings.optJSONObject("facebook");
        return facebook == null ? null : ParseUtils.getStringValueNotNull(facebook, "appId", null);
    }
}
