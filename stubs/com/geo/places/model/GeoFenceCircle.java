// Stand-in for the vendor's proximity SDK part GeoFenceCircle: a round geofence, its radius in metres.
package com.geo.places.model;

import com.sdk.core.model.GeoPoint;

public class GeoFenceCircle {
    public GeoPoint location;
    public Integer radius;
}
