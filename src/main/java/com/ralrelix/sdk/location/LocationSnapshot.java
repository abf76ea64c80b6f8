/*
 * Holds one Android Location. toString returns the location's own text and throws when location is
 * null.
 */
package com.ralrelix.sdk.location;

import android.location.Location;

/*
 * Wrapper for a location fix
 */
public final class LocationSnapshot {
    public Location location;

    public LocationSnapshot(Location location) {
        this.location = location;
    }

    @Override
    public final String toString() {
        return this.location.toString();
    }
}
