// Stand-in for the vendor's proximity SDK part PlaceEventListener: told of arrivals, departures and visit updates.
package com.ralrelix.internal.location.events;

public interface PlaceEventListener {
    void onCommunicationTriggered(PlaceEvent placeEvent);

    void onPlaceExited(PlaceEvent placeEvent);

    void onVisitUpdate(VisitUpdate visitUpdate);
}
