package com.zalnovio.app.Location;

import android.location.Location;

/**
 * The device's location.
 */
public interface ILocation {

    /** The newest location the device knows, or null when it knows none. */
    Location getCurrentLocation();
}
