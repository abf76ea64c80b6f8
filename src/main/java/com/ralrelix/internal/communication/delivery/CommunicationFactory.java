/*
 * Converts content search results into Communication objects and maps place event types to the
 * trigger types those communications carry.
 */
package com.ralrelix.internal.communication.delivery;

import com.ralrelix.internal.communication.Communication;
import com.ralrelix.internal.location.events.PlaceEvent;
import com.ralrelix.internal.places.Attribute;
import com.ralrelix.internal.util.PropertySetter;
import com.ralrelix.platform.Component;
import com.sdk.core.model.content.ContentAttributes;
import com.sdk.core.model.content.ContentDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class CommunicationFactory {
    private static PropertySetter<Component> registry;

    static {
        registry = new PropertySetter<>(Component.class);
    }

    /**
     * ARRIVE_EVENT gives PLACE_ENTRY, DEPART_EVENT gives PLACE_EXIT, and any other type, including
     * null, gives null.
     */
    public static Communication.TriggerType toPlaceEventType(PlaceEvent.Type type) {
        if (type == PlaceEvent.Type.ARRIVE_EVENT) {
            return Communication.TriggerType.PLACE_ENTRY;
        }
        if (type == PlaceEvent.Type.DEPART_EVENT) {
            return Communication.TriggerType.PLACE_EXIT;
        }
        return null;
    }

    /**
     * Copies each map entry into an Attribute with the same key and value, in the map's key
     * iteration order. A null map gives an empty list, while a null attributes object throws
     * NullPointerException.
     */
    private static List<Attribute> toPlaceProperties(ContentAttributes attributes) {
        List<Attribute> placeProperties = new ArrayList<>();
        Map<String, String> attrs = attributes.attributes;
        if (attrs != null) {
            for (String key : attrs.keySet()) {
                Attribute placeProperty = new Attribute();
                placeProperty.key = key;
                placeProperty.value = attrs.get(key);
                placeProperties.add(placeProperty);
            }
        }
        return placeProperties;
    }

    /**
     * Builds one Communication per descriptor in array order, all with the same triggerType; an
     * empty array gives an empty list. The frequency limit and delay are copied only when present,
     * so a null in the descriptor leaves the Communication's own value in place. Every descriptor
     * needs contentAttributes set, because its properties are read unconditionally.
     */
    public static List<Communication> toCommunications(ContentDescriptor[] contents, Communication.TriggerType triggerType) {
        List<Communication> communications = new ArrayList<>();
        for (ContentDescriptor content : contents) {
            Communication comm = new Communication();
            comm.triggerType = triggerType;
            comm.title = content.title;
            comm.description = content.description;
            comm.expiryTime = content.expires;
            comm.identifier = content.uuid;
            comm.url = content.contentUrl;
            if (content.frequencyLimitInHours != null) {
                comm.frequencyLimitInHours = content.frequencyLimitInHours;
            }
            if (content.delayInSeconds != null) {
                comm.delayInSeconds = content.delayInSeconds;
            }
            comm.attributes = toPlaceProperties(content.contentAttributes);
            communications.add(comm);
        }
        return communications;
    }
}
