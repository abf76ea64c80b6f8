/*
 * Sizes a polygon fence by the great-circle distance between two opposite corners of its
 * latitude/longitude bounding box. It uses the coordinate-only fixes that GeoProcessor builds and
 * the distance from GeoUtils.
 */
package com.sdk.core.engine.location.geometry;

import com.geo.places.model.GeoFencePolygon;
import com.sdk.core.model.GeoPoint;

public final class BoundsCalculator extends GeoProcessor {
    public BoundsCalculator(GeoUtils geoUtils) {
        super(geoUtils);
    }

    // distance across the diagonal of the polygon's bounding box; coordinates are shifted by 180 to stay positive
    public static float maxSpan(GeoFencePolygon geoFencePolygon) {
        double minLat = Double.MAX_VALUE;
        // The maxima start at 0 and the minima at Double.MAX_VALUE. After the +180 shift, any
        // latitude or longitude at or above -180 is non-negative, so the first vertex replaces
        // both starting values.
        double maxLat = 0.0d;
        double maxLon = 0.0d;
        double minLon = Double.MAX_VALUE;
        int locationCount = geoFencePolygon.getLocationCount();
        for (int i = 0; i < locationCount; i++) {
            GeoPoint point = geoFencePolygon.getLocation(i);
            double lat = point.latitude + 180.0d;
            maxLat = Math.max(maxLat, lat);
            minLat = Math.min(minLat, lat);
            double lon = point.longitude + 180.0d;
            maxLon = Math.max(maxLon, lon);
            minLon = Math.min(minLon, lon);
        }
        // The 180 shift is undone before the fixes are built. For example, vertices (10, 20) and
        // (12, 25) give corners (12, 25) and (10, 20).
        return GeoUtils.distanceMeters(makeFix(maxLat - 180.0d, maxLon - 180.0d), makeFix(minLat - 180.0d, minLon - 180.0d));
    }
}
