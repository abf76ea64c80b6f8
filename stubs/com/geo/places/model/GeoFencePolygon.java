// Stand-in for the vendor's proximity SDK part GeoFencePolygon: a geofence given by its corners.
package com.geo.places.model;

import com.sdk.core.model.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class GeoFencePolygon {
    public List<GeoPoint> locations = new ArrayList<>();

    public GeoPoint getLocation(int index) {
        return locations.get(index);
    }

    public int getLocationCount() {
        return locations.size();
    }
}
