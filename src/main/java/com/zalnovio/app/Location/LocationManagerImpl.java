/*
 * Picks the last-known fix with the latest timestamp among the enabled location providers.
 * Providers it has no permission to read are logged and skipped.
 */
package com.zalnovio.app.Location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.zalnovio.app.Utils;

/**
 * Reads the location from the platform: the newest last-known location among the enabled providers.
 */
public class LocationManagerImpl implements ILocation {

    private static final String TAG = "LocationManagerImpl";

    private final LocationManager mLocationManager;

    /**
     * Private, so code outside the class builds it only by reflection, as Injector's create does.
     */
    private LocationManagerImpl(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public Location getCurrentLocation() {
        if (mLocationManager == null) {
            return null;
        }
        Location best = null;
        for (String provider : mLocationManager.getProviders(true)) {
            try {
                Location location = mLocationManager.getLastKnownLocation(provider);
                // Example: fixes timed 1000 and 2500 give the 2500 one; on equal times the
                // provider listed first wins.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                Utils.Log.w(TAG, "no permission to read the location from " + provider);
            }
        }
        return best;
    }
}
