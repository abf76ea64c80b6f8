// Stand-in for the vendor's proximity SDK part PlaceEvent: an arrival at or a departure from a place.
package com.ralrelix.internal.location.events;

public class PlaceEvent {
    public enum Type {
        ARRIVE_EVENT,
        DEPART_EVENT
    }

    public Type type;
    public String placeId;
    public long arrivalTime;
    public long departureTime;

    public String getTypeName() {
        return type != null ? type.name() : null;
    }
}
