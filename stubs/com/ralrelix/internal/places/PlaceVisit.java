// Stand-in for the vendor's proximity SDK part PlaceVisit: a stay at a place.
package com.ralrelix.internal.places;

public class PlaceVisit {
    public String placeId;
    public String visitId;
}
