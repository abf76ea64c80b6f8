// Stand-in for the vendor's proximity SDK part ProximityState: inside or outside a place.
package com.geo.places.model;

public enum ProximityState {
    INSIDE,
    OUTSIDE
}
