// Stand-in for the vendor's proximity SDK part LoggerFactory: the SDK's start, its loggers, its JSON and key
// helpers, and its default Clock.
package com.ralrelix.internal;

import android.app.Application;

import com.geo.places.model.OrganizationPlaceEvent;
import com.ralrelix.internal.json.JsonMapper;
import com.ralrelix.internal.json.MappingException;
import com.ralrelix.internal.json.SerializationException;
import com.ralrelix.internal.location.events.PlaceEvent;
import com.ralrelix.internal.persistence.ObjectResolver;
import com.ralrelix.logging.ErrorLogger;
import com.ralrelix.logging.InternalLogger;
import com.ralrelix.logging.Logger;
import com.ralrelix.platform.system.Clock;

public class LoggerFactory implements Clock {
    private static final JsonMapper mapper = new JsonMapper();

    @Override
    public long now() {
        return System.currentTimeMillis();
    }

    /** Hands the SDK the application it runs in; ServiceLocator is built from it. */
    public static void initialize(Application application) {
        ContextHolder.getInstance().context = application;
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public static ErrorLogger getErrorLogger(String name) {
        return new ErrorLogger(name);
    }

    public static InternalLogger getInternalLogger(String name) {
        return new InternalLogger(name);
    }

    public static <T> T fromJson(String json, Class<T> type) throws MappingException {
        return mapper.deserialize(type, json);
    }

    public static String toJson(Object value) throws SerializationException {
        return mapper.serialize(value);
    }

    public static ObjectResolver getObjectResolver() {
        return new ObjectResolver(mapper);
    }

    public static String toDeviceKey(String deviceId) {
        return "device." + deviceId;
    }

    public static String toMaskKey(String activityId) {
        return "mask." + activityId;
    }

    /** The body posted to the content search for a place event. */
    public static OrganizationPlaceEvent toOrganizationPlaceEvent(PlaceEvent placeEvent, String profileId) {
        OrganizationPlaceEvent event = new OrganizationPlaceEvent();
        event.profileId = profileId;
        event.placeId = placeEvent.placeId;
        event.eventType = placeEvent.getTypeName();
        event.arrivalTime = placeEvent.arrivalTime;
        event.departureTime = placeEvent.departureTime;
        return event;
    }
}
