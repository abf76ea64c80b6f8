/*
 * Delayed communication entry: DelayedCommunicationJob sends it once dueTime is at or before the
 * current time, removing it from the store by communicationId.
 */
package com.ralrelix.internal.communication.delivery;

import com.ralrelix.callback.Callback;
import com.ralrelix.internal.location.events.PlaceEvent;

public class CommunicationRecord implements Callback {
    public String communicationId;
    public long dueTime;
    String contentId;
    PlaceEvent placeEvent;

    public CommunicationRecord() {
    }

    public CommunicationRecord(String communicationId) {
        this.communicationId = communicationId;
    }
}
