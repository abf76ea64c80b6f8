/*
 * Measures the distance in meters between two fixes by converting each one to an
 * android.location.Location and calling distanceTo.
 */
package com.sdk.core.engine.location.geometry;

import android.location.Location;

import com.sdk.core.engine.location.LocationFix;

public final class GeoUtils {
    public static float distanceMeters(LocationFix first, LocationFix second) {
        return toAndroidLocation(first).distanceTo(toAndroidLocation(second));
    }

    private static Location toAndroidLocation(LocationFix locationFix) {
        // Only the provider and coordinates are copied, so the accuracy and time of a fix have no
        // effect on the distance.
        Location location = new Location(locationFix.provider);
        location.setLatitude(locationFix.latitude);
        location.setLongitude(locationFix.longitude);
        return location;
    }
}
