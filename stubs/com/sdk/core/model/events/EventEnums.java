// Stand-in for the vendor's proximity SDK part EventEnums: the types of analytics events.
package com.sdk.core.model.events;

public final class EventEnums {
    private EventEnums() {
    }

    public enum ContentAction {
        CONTENT_DELIVERED
    }
}
