// Stand-in for the vendor's proximity SDK part PlaceCache: the places being monitored and the open visit at each.
// The places come from the vendor's server, which is a plain stand-in here and sends none.
package com.ralrelix.internal.places;

import com.geo.places.model.Place;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlaceCache {
    public final List<Place> places = new CopyOnWriteArrayList<>();
    final Map<String, PlaceVisit> visits = new ConcurrentHashMap<>();

    /** The open visit at the place, or null. */
    public PlaceVisit lookup(String placeId) {
        return placeId != null ? visits.get(placeId) : null;
    }

    public List<PlaceVisit> currentVisits() {
        return new ArrayList<>(visits.values());
    }
}
