/*
 * Circle-fence helpers: the distance from a fix to the circle's centre, and the radius, with a
 * missing radius treated as 0.
 */
package com.sdk.core.engine.location.geometry;

import com.sdk.core.engine.location.LocationFix;
import com.geo.places.model.GeoFenceCircle;
import com.sdk.core.model.GeoPoint;

public final class CircleGeometry extends GeoProcessor {
    public CircleGeometry(GeoUtils geoUtils) {
        super(geoUtils);
    }

    static float distanceToCircle(GeoFenceCircle geoFenceCircle, LocationFix locationFix) {
        GeoPoint center = geoFenceCircle.location;
        // The centre is wrapped in a fix with placeholder accuracy, provider and time, because
        // distanceMeters reads only the coordinates. The boxed centre coordinates must be
        // non-null.
        return GeoUtils.distanceMeters(new LocationFix(center.latitude.doubleValue(), center.longitude.doubleValue(), 0.0f, "None", 0L), locationFix);
    }

    static int circleRadius(GeoFenceCircle geoFenceCircle) {
        // A null radius yields 0, so containment then holds only at points whose distance to the
        // centre is 0.
        if (geoFenceCircle.radius != null) {
            return geoFenceCircle.radius.intValue();
        }
        return 0;
    }
}
