// Stand-in for the vendor's proximity SDK part Communication: a message the SDK delivers to the user.
package com.ralrelix.internal.communication;

import com.ralrelix.internal.places.Attribute;

import java.util.List;

public class Communication {
    public enum TriggerType {
        PLACE_ENTRY,
        PLACE_EXIT,
        INSTANT_PUSH,
        TIME_TRIGGERED
    }

    public String identifier;
    public String title;
    public String description;
    public Long expiryTime;
    public String url;
    public int frequencyLimitInHours;
    public int delayInSeconds;
    public List<Attribute> attributes;
    public TriggerType triggerType;
}
