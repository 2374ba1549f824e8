package com.zalnovio.app.core;

import android.content.Context;

/**
 * Keeps the app version that last ran. When it changes, the translation saved by the older
 * version is dropped, so the new version reads its own bundled one until the app data arrives.
 */
public final class MigrationManager {

    private static final String KEY_LAST_VERSION = "migration_last_app_version";

    private MigrationManager() {
    }

    public static void migrate(Context context, String appVersion) {
        String lastVersion = PreferencesWrapper.getStringValue(KEY_LAST_VERSION, null);
        // With a null version, or the same version as last time, nothing is touched.
        if (appVersion == null || appVersion.equals(lastVersion)) {
            return;
        }
        // On the very first run nothing is stored yet, so the cache file is kept. Only a version
        // change deletes it.
        if (lastVersion != null) {
            new java.io.File(context.getCacheDir(), "_translation.txt").delete();
        }
        // The version is written at once, so a crash right after the migration does not repeat it.
        PreferencesWrapper.saveString(KEY_LAST_VERSION, appVersion, true);
    }
}
