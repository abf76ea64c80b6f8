// Stand-in for the vendor's proximity SDK part CommunicationDelivery: one delivery of communications, with the
// place event that triggered them, if any. Delivering queues them in the delayed store until finish.
package com.ralrelix.internal.communication.delivery;

import com.ralrelix.internal.communication.Communication;
import com.ralrelix.internal.location.events.PlaceEvent;

import java.util.List;

public class CommunicationDelivery {
    private final DelayedCommunicationStore store;
    private final List<Communication> communications;
    private final PlaceEvent placeEvent;
    private boolean finished;

    public CommunicationDelivery(DelayedCommunicationStore store, List<Communication> communications, PlaceEvent placeEvent) {
        this.store = store;
        this.communications = communications;
        this.placeEvent = placeEvent;
    }

    public void deliver() {
        if (!finished) {
            store.store(communications);
        }
    }

    public void finish() {
        finished = true;
    }
}
