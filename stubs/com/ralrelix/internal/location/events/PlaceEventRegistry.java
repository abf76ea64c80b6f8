// Stand-in for the vendor's proximity SDK part PlaceEventRegistry: hands each place event to its listeners, an
// arrival as onCommunicationTriggered and a departure as onPlaceExited.
package com.ralrelix.internal.location.events;

import java.util.concurrent.CopyOnWriteArrayList;

public class PlaceEventRegistry {
    private final CopyOnWriteArrayList<PlaceEventListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(PlaceEventListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void fire(PlaceEvent event) {
        for (PlaceEventListener listener : listeners) {
            if (event.type == PlaceEvent.Type.ARRIVE_EVENT) {
                listener.onCommunicationTriggered(event);
            } else {
                listener.onPlaceExited(event);
            }
        }
    }
}
