package com.zalnovio.app;

import android.content.Context;

/**
 * Facts about the device the app runs on, read once at start.
 */
public final class DeviceSettings {

    /**
     * False until init runs.
     */
    private static boolean sIsTablet;

    private DeviceSettings() {
    }

    /**
     * A tablet is a screen whose resources select the multi-pane layout (R.bool.isMultipane,
     * true from 600dp of smallest width).
     */
    public static void init(Context context) {
        // Read only when init is called. A later configuration change does not update it.
        sIsTablet = context.getResources().getBoolean(R.bool.isMultipane);
    }

    public static boolean isTablet() {
        return sIsTablet;
    }
}
