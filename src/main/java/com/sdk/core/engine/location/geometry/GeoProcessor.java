/*
 * A base class for geometry helpers that holds a GeoUtils and builds coordinate-only fixes through
 * makeFix.
 */
package com.sdk.core.engine.location.geometry;

import com.sdk.core.engine.location.LocationFix;

public abstract class GeoProcessor {
    private final GeoUtils geo;

    public GeoProcessor(GeoUtils geoUtils) {
        this.geo = geoUtils;
    }

    protected static LocationFix makeFix(double latitude, double longitude) {
        // Accuracy, provider and time are placeholders; only latitude and longitude matter to the
        // distance calculations.
        return new LocationFix(latitude, longitude, 0.0f, "None", 0L);
    }
}
