/*
 * Static geometry over a Place fence. Whenever the place has a polygon, the polygon is used;
 * otherwise its circle must be present. fenceExtent gives the fence's size, distanceToFence gives
 * the distance from a fix to the nearest point on the fence's edge, and containsPoint tests
 * whether the fix lies inside. Polygon math runs on raw latitude/longitude values treated as a
 * plane, and only final distances go through GeoUtils in meters.
 */
package com.sdk.core.engine.location.geometry;

import com.sdk.core.engine.location.LocationFix;
import com.geo.places.model.GeoFenceCircle;
import com.geo.places.model.GeoFencePolygon;
import com.sdk.core.model.GeoPoint;
import com.geo.places.model.Place;

public final class FenceGeometry {
    private final CircleGeometry circleMath;
    private final BoundsCalculator boundsMath;

    public FenceGeometry(CircleGeometry circleGeometry, BoundsCalculator boundsCalculator) {
        this.circleMath = circleGeometry;
        this.boundsMath = boundsCalculator;
    }

    /**
     * A polygon uses its bounding-box diagonal. A circle uses its diameter: radius 150 gives
     * 300.0. Here the circle radius is unboxed directly, so it must be non-null.
     */
    public static float fenceExtent(Place place) {
        if (place.getGeoFencePolygon() != null) {
            return BoundsCalculator.maxSpan(place.getGeoFencePolygon());
        }
        return (float) (place.getGeoFenceCircle().radius.intValue() * 2);
    }

    /**
     * Returns the distance to the boundary whether the fix is inside or outside. For a polygon
     * this is the minimum over all edges; for a circle it is |centre distance − radius|.
     */
    public static float distanceToFence(Place place, LocationFix locationFix) {
        float min;
        if (place.getGeoFencePolygon() != null) {
            GeoFencePolygon geoFencePolygon = place.getGeoFencePolygon();
            // Starts at MAX_VALUE so that the first edge examined always sets the minimum.
            min = Float.MAX_VALUE;
            int locationCount = geoFencePolygon.getLocationCount();
            // A polygon with zero or one vertex has no edges and reports 0.
            if (locationCount > 1) {
                // a closed ring repeats its first vertex at the end
                if (geoFencePolygon.getLocation(0).equals(geoFencePolygon.getLocation(locationCount - 1))) {
                    locationCount--;
                }
                // Once a repeated closing vertex is dropped, a ring left with a single point also
                // reports 0.
                if (locationCount > 1) {
                    for (int i = 0; i < locationCount; i++) {
                        GeoPoint start = geoFencePolygon.getLocation(i);
                        // The modulo wraps the last vertex back to the first, closing the ring.
                        // With four vertices the edges are 0–1, 1–2, 2–3 and 3–0.
                        GeoPoint end = geoFencePolygon.getLocation((i + 1) % locationCount);
                        double deltaLat = end.latitude - start.latitude;
                        double deltaLon = end.longitude - start.longitude;
                        float edgeDistance;
                        // A zero-length edge would make the projection divide by zero, so the
                        // distance to its single point is used instead.
                        if (deltaLat == 0.0d && deltaLon == 0.0d) {
                            LocationFix point = new LocationFix();
                            point.latitude = start.latitude;
                            point.longitude = start.longitude;
                            edgeDistance = GeoUtils.distanceMeters(point, locationFix);
                        } else {
                            // position of the projection along the edge, clamped to its end points
                            double t = (((locationFix.latitude - start.latitude) * deltaLat) + ((locationFix.longitude - start.longitude) * deltaLon)) / ((deltaLat * deltaLat) + (deltaLon * deltaLon));
                            // Worked example: an edge from (0, 0) to (0, 2) and a fix at (1, 1)
                            // give deltaLat 0, deltaLon 2 and t = (1·0 + 1·2) / 4 = 0.5. The
                            // nearest point is (0, 1).
                            GeoPoint nearest = start;
                            // A t below 0 keeps the start vertex, and a t above 1 picks the end
                            // vertex. Only t in [0, 1] projects onto the edge itself.
                            if (!(t < 0.0d)) {
                                if (!(t > 1.0d)) {
                                    GeoPoint projected = new GeoPoint();
                                    projected.latitude = (deltaLat * t) + start.latitude;
                                    projected.longitude = start.longitude + (deltaLon * t);
                                    nearest = projected;
                                } else {
                                    nearest = end;
                                }
                            }
                            LocationFix point = new LocationFix();
                            point.latitude = nearest.latitude;
                            point.longitude = nearest.longitude;
                            edgeDistance = GeoUtils.distanceMeters(point, locationFix);
                        }
                        min = Math.min(min, edgeDistance);
                    }
                } else {
                    min = 0.0f;
                }
            } else {
                min = 0.0f;
            }
        } else {
            GeoFenceCircle geoFenceCircle = place.getGeoFenceCircle();
            // The absolute value gives the same answer on both sides of the rim. With radius 100,
            // centre distances of 80 and 120 both give 20.
            min = Math.abs(CircleGeometry.distanceToCircle(geoFenceCircle, locationFix) - CircleGeometry.circleRadius(geoFenceCircle));
        }
        return min;
    }

    /**
     * Ray casting for polygons; for circles the fix is inside when its distance is at or under the
     * radius. The coordinate arrays are sized from the locations list, while the loop runs to
     * getLocationCount, so the two must agree.
     */
    public static boolean containsPoint(Place place, LocationFix locationFix) {
        int i = 0;
        if (place.getGeoFencePolygon() != null) {
            GeoFencePolygon geoFencePolygon = place.getGeoFencePolygon();
            int locationCount = geoFencePolygon.getLocationCount();
            double[] latitudes = new double[geoFencePolygon.locations.size()];
            int latIndex = 0;
            for (GeoPoint point : geoFencePolygon.locations) {
                latitudes[latIndex] = point.latitude;
                latIndex++;
            }
            double[] longitudes = new double[geoFencePolygon.locations.size()];
            int lonIndex = 0;
            for (GeoPoint point : geoFencePolygon.locations) {
                longitudes[lonIndex] = point.longitude;
                lonIndex++;
            }
            double latitude = locationFix.latitude;
            double longitude = locationFix.longitude;
            boolean inside = false;
            // j trails i and starts at the last vertex, so the first edge tested closes the ring
            // from the last vertex back to the first.
            int j = locationCount - 1;
            // ray casting: every edge crossed by the ray flips the result
            while (i < locationCount) {
                // An edge counts when its longitudes straddle the fix's longitude, using a
                // half-open test so that a shared vertex is counted once. At least one endpoint
                // must also be at or below the fix's latitude.
                if (((longitudes[i] < longitude && longitudes[j] >= longitude) || (longitudes[j] < longitude && longitudes[i] >= longitude)) && (latitudes[i] <= latitude || latitudes[j] <= latitude)) {
                    // Flips when the edge crosses the fix's longitude south of the fix. For the
                    // square (0,0), (0,2), (2,2), (2,0) and the fix (1,1), only the edge at
                    // latitude 0 qualifies, giving one flip, so the fix is inside.
                    inside = inside ^ ((latitudes[i] + ((longitude - longitudes[i]) / (longitudes[j] - longitudes[i])) * (latitudes[j] - latitudes[i])) < latitude);
                }
                j = i;
                i++;
            }
            return inside;
        }
        GeoFenceCircle geoFenceCircle = place.getGeoFenceCircle();
        // The comparison is inclusive, so a fix exactly on the rim counts as inside.
        if (CircleGeometry.distanceToCircle(geoFenceCircle, locationFix) <= CircleGeometry.circleRadius(geoFenceCircle)) {
            return true;
        }
        return false;
    }
}
