/*
 * Returns the device's last known position as a LocationFix, preferring the passive provider and
 * falling back to the network provider. It returns null when neither provider has a fix.
 */
package com.ralrelix.sdk.location.provider;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.ralrelix.sdk.location.LocationSource;
import com.sdk.core.engine.location.LocationFix;

/**
 * Last known location from Android's passive or network provider
 */
public final class AndroidLocationSource implements LocationSource {

    private LocationManager locationManager;
    public static AndroidLocationSource instance;

    public AndroidLocationSource(Context context) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static LocationFix toSnapshot(Location location) {
        // Copies latitude, longitude, accuracy, provider and fix time.
        return new LocationFix(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getProvider(), location.getTime());
    }

    @Override
    public final LocationFix getLocation() {
        LocationFix position;

        Location location = this.locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        // The passive fix counts only when better than 300 metres. For example, accuracy 450 falls
        // through to the network fix, which is taken at any accuracy.
        if (location != null && location.getAccuracy() < 300.0F) {
            position = toSnapshot(location);
        } else if ((location = this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)) != null) {
            position = toSnapshot(location);
        } else {
            position = null;
        }

        return position;
    }

}
