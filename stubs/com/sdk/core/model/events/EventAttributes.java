// Stand-in for the vendor's proximity SDK part EventAttributes: the attribute names of analytics events.
package com.sdk.core.model.events;

public final class EventAttributes {
    private EventAttributes() {
    }

    public enum PlaceEventAttribute {
        VISIT_ID
    }

    public enum TriggerAttribute {
        TRIGGER_TYPE,
        CONTENT_ID,
        PLACE_EVENT_TYPE,
        TRIGGER_ID
    }
}
