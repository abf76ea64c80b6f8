// Stand-in for the vendor's proximity SDK part GeoPoint: a point of a geofence. Two points are equal when their
// coordinates are.
package com.sdk.core.model;

public class GeoPoint {
    public Double latitude;
    public Double longitude;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GeoPoint)) {
            return false;
        }
        GeoPoint other = (GeoPoint) obj;
        return (latitude == null ? other.latitude == null : latitude.equals(other.latitude))
                && (longitude == null ? other.longitude == null : longitude.equals(other.longitude));
    }

    @Override
    public int hashCode() {
        return 31 * (latitude != null ? latitude.hashCode() : 0) + (longitude != null ? longitude.hashCode() : 0);
    }
}
