/*
 * A fence event value that holds the place crossed, the proximity state and a timestamp. Equality
 * and hashing cover all three fields and tolerate nulls. toString renders the state followed by
 * the place name.
 */
package com.sdk.core.engine.location;

import com.geo.places.model.Place;
import com.geo.places.model.ProximityState;

public final class TriggerEvent {
    public Place fence;

    public ProximityState state;

    public Long timestamp;

    /**
     * Leaves all three fields null. The state must be set before toString is called, because
     * toString dereferences it.
     */
    public TriggerEvent() {}

    public TriggerEvent(Place place, ProximityState proximityState, Long timestamp) {
        this.fence = place;
        this.state = proximityState;
        this.timestamp = timestamp;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        TriggerEvent triggerEvent = (TriggerEvent) obj;
        if (this.fence == null) {
            if (triggerEvent.fence != null) {
                return false;
            }
        } else if (!this.fence.equals(triggerEvent.fence)) {
            return false;
        }
        // The state is compared by reference, while the fence and timestamp use null-safe equals.
        if (this.state != triggerEvent.state) {
            return false;
        }
        if (this.timestamp == null) {
            if (triggerEvent.timestamp != null) {
                return false;
            }
        } else if (!this.timestamp.equals(triggerEvent.timestamp)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int fieldHash;
        // A running 31-multiplier over fence, state and timestamp, with null counted as 0. An
        // all-null event hashes to 31·31·31 = 29791.
        int result = 1 * 31;
        if (this.fence == null) {
            fieldHash = 0;
        } else {
            fieldHash = this.fence.hashCode();
        }
        result = (result + fieldHash) * 31;
        if (this.state == null) {
            fieldHash = 0;
        } else {
            fieldHash = this.state.hashCode();
        }
        return ((result + fieldHash) * 31) + (this.timestamp != null ? this.timestamp.hashCode() : 0);
    }

    @Override
    public final String toString() {
        String name;
        ProximityState proximityState = this.state;
        // A missing fence gives an empty name, so the output is the state text followed by a
        // trailing space.
        if (this.fence != null) {
            name = this.fence.getName();
        } else {
            name = "";
        }
        return String.format("%s %s", new Object[]{proximityState.toString(), name});
    }
}
