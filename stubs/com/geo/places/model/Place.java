// Stand-in for the vendor's proximity SDK part Place: a monitored place and its geofence, a polygon or a circle.
package com.geo.places.model;

public class Place {
    private String name;
    private GeoFencePolygon geoFencePolygon;
    private GeoFenceCircle geoFenceCircle;

    public String getName() {
        return name;
    }

    public GeoFencePolygon getGeoFencePolygon() {
        return geoFencePolygon;
    }

    public GeoFenceCircle getGeoFenceCircle() {
        return geoFenceCircle;
    }
}
