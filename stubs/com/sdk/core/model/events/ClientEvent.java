// Stand-in for the vendor's proximity SDK part ClientEvent: an analytics event.
package com.sdk.core.model.events;

import java.util.Map;

public class ClientEvent {
    public String type;
    public Map<String, String> attributes;
}
