/*
 * Turns place events and direct requests into delivered communications. The manager registers
 * itself with the place event registry in its constructor. When enabled, it posts each arrive or
 * exit event to the content search endpoint. Its success callback records a CONTENT_DELIVERED
 * analytics event per communication and runs a CommunicationDelivery once for each listener held
 * in the DeliveryQueue. deliverCommunication stores a single communication and then takes the same
 * queue path, and onCommunicationClicked either walks the queue's listeners or launches the host
 * app.
 */
package com.ralrelix.internal.communication.delivery;

import android.content.Context;
import android.util.Log;

import com.ralrelix.async.ResultCallback;
import com.ralrelix.internal.ContextHolder;
import com.ralrelix.internal.LoggerFactory;
import com.ralrelix.internal.ServiceLocator;
import com.ralrelix.internal.analytics.AnalyticsManager;
import com.ralrelix.internal.communication.Communication;
import com.ralrelix.internal.core.HttpClient;
import com.ralrelix.internal.core.ListenerSet;
import com.ralrelix.internal.core.Settings;
import com.ralrelix.internal.location.events.PlaceEvent;
import com.ralrelix.internal.location.events.PlaceEventListener;
import com.ralrelix.internal.location.events.PlaceEventRegistry;
import com.ralrelix.internal.location.events.VisitUpdate;
import com.ralrelix.internal.places.PlaceCache;
import com.ralrelix.internal.places.PlaceVisit;
import com.ralrelix.internal.rest.client.ApiPaths;
import com.ralrelix.internal.rest.client.PostAsync;
import com.ralrelix.internal.rest.client.UrlBuilder;
import com.ralrelix.logging.Logger;
import com.geo.places.model.EventType;
import com.geo.places.model.OrganizationPlaceEvent;
import com.sdk.core.model.events.ClientEvent;
import com.sdk.core.model.events.EventAttributes.PlaceEventAttribute;
import com.sdk.core.model.events.EventAttributes.TriggerAttribute;
import com.sdk.core.model.events.EventEnums.ContentAction;
import com.sdk.core.model.content.ContentDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

public class CentralCommunicationManager implements PlaceEventListener {
    private static final Logger log = LoggerFactory.getLogger(CentralCommunicationManager.class.getName());
    private AnalyticsManager analytics;
    private PlaceCache placeCache;
    private PlaceEventRegistry eventRegistry;
    /**
     * Each listener held here causes one deliver() call per delivery, and the number of listeners
     * decides how clicks are handled.
     */
    private final DeliveryQueue deliveryQueue;
    private final Settings settings;
    private final HttpClient config;
    /**
     * Supplies the delivery store, executor, URL builder and registration data used to store and
     * fetch communications.
     */
    private final ContentClient receiverHolder;

    /**
     * Listener set owned by the manager that turns lists of communications into analytics events
     * and delivery runs. outer is the enclosing manager, set at construction so the callback code
     * can reach its caches and analytics.
     */
    public final class DeliveryQueue extends ListenerSet<Object> {
        CentralCommunicationManager outer;

        protected DeliveryQueue() {
            super();
            this.outer = CentralCommunicationManager.this;
        }

        protected final void processQueuedEvents() {
            for (Object listener : this) {
                try {
                    Logger logger = CentralCommunicationManager.log;
                } catch (Exception e) {
                    Logger logger = CentralCommunicationManager.log;
                }
            }
        }

        /**
         * Every communication in the list is delivered, but only INSTANT_PUSH and TIME_TRIGGERED
         * ones record an analytics event, tagged PUSH or TIME; any other trigger type skips only
         * its event. For a list of one INSTANT_PUSH and one PLACE_ENTRY communication, one event
         * is recorded and both are delivered.
         */
        protected final void deliverCommunications(List<Communication> list) {
            for (Communication communication : list) {
                AnalyticsManager analytics = this.outer.analytics;
                ClientEvent clientEvent = new ClientEvent();
                clientEvent.type = ContentAction.CONTENT_DELIVERED.name();
                Map<String, String> attributes = new HashMap<>();
                attributes.put(TriggerAttribute.CONTENT_ID.name(), communication.identifier);
                if (communication.triggerType == Communication.TriggerType.INSTANT_PUSH) {
                    attributes.put(TriggerAttribute.TRIGGER_TYPE.name(), EventType.PUSH.name());
                } else if (communication.triggerType == Communication.TriggerType.TIME_TRIGGERED) {
                    attributes.put(TriggerAttribute.TRIGGER_TYPE.name(), EventType.TIME.name());
                } else {
                    (new Object[1])[0] = communication.triggerType;
                    continue;
                }
                clientEvent.attributes = attributes;
                analytics.recorder.record(clientEvent);
            }
            // One delivery object with no place event serves all listeners. deliver() runs once
            // per listener, and a failure is logged before the loop moves on. finish() runs once
            // afterwards, even when no listener is registered.
            CommunicationDelivery queue = new CommunicationDelivery(this.outer.receiverHolder.deliveryStore, list, null);
            for (Object listener : this) {
                try {
                    queue.deliver();
                } catch (Exception e) {
                    Logger logger = CentralCommunicationManager.log;
                    Log.w(CentralCommunicationManager.class.getName(), "Communication delivery failed", e);
                }
            }
            queue.finish();
        }
    }

    public CentralCommunicationManager(PlaceEventRegistry eventRegistry, ContentClient receiverHolder, PlaceCache placeCache, AnalyticsManager analytics, Settings settings, HttpClient config) {
        this.eventRegistry = eventRegistry;
        this.receiverHolder = receiverHolder;
        this.placeCache = placeCache;
        this.analytics = analytics;
        this.deliveryQueue = new DeliveryQueue();
        this.settings = settings;
        this.config = config;
        this.eventRegistry.addListener(this);
    }

    /**
     * Delivery needs both the settings switch and the configuration's communicationEnabled flag,
     * with true passed as the default for that flag.
     */
    private boolean isEnabled() {
        return this.settings.isEnabled() && HttpClient.valueOrDefault(this.config.getConfiguration().communicationEnabled, true);
    }

    /**
     * Posts the place event to the content search endpoint and handles the answer in the callback
     * below. The request is built with the content client's executor, and delivery happens only
     * inside the callback.
     */
    private void reportPlaceEvent(final PlaceEvent placeEvent) {
        ContentClient client = this.receiverHolder;
        final CentralCommunicationManager centralCommunicationManager = this;
        ResultCallback callback = new ResultCallback() {
            @Override
            public final void onFailure(int statusCode, String responseContent) {
                Logger logger = CentralCommunicationManager.log;
                (new Object[1])[0] = responseContent;
            }

            @Override
            public final void onSuccess(Object result) {
                List list = (List) result;
                try {
                    if (false) {
                        throw (InterruptedException) null;
                    }
                    if (false) {
                        throw (TimeoutException) null;
                    }
                    Logger logger = CentralCommunicationManager.log;
                    DeliveryQueue queue = centralCommunicationManager.deliveryQueue;
                    PlaceEvent event = placeEvent;
                    PlaceVisit visit = queue.outer.placeCache.lookup(event.placeId);
                    // The VisitDelivery carries the communications, the visit and the arrival
                    // time; the departure time is added only for exit events, inside the loop
                    // below.
                    VisitDelivery delivery = new VisitDelivery();
                    delivery.communications = list;
                    delivery.visit = visit;
                    delivery.arrivalTime = event.arrivalTime;
                    AnalyticsManager analytics = queue.outer.analytics;
                    for (Communication communication : (List<Communication>) list) {
                        ClientEvent clientEvent = new ClientEvent();
                        clientEvent.type = ContentAction.CONTENT_DELIVERED.name();
                        Map<String, String> attributes = new HashMap<>();
                        attributes.put(TriggerAttribute.CONTENT_ID.name(), communication.identifier);
                        attributes.put(TriggerAttribute.TRIGGER_ID.name(), visit.placeId);
                        attributes.put(TriggerAttribute.TRIGGER_TYPE.name(), "PLACE");
                        attributes.put(TriggerAttribute.PLACE_EVENT_TYPE.name(), event.getTypeName());
                        attributes.put(PlaceEventAttribute.VISIT_ID.name(), visit.visitId);
                        clientEvent.attributes = attributes;
                        analytics.recorder.record(clientEvent);
                    }
                    // Arrive and depart events run deliver() once per listener, and other event
                    // types run nothing but still reach finish(). Failures are logged per listener
                    // without stopping the loop.
                    CommunicationDelivery beginDelivery = new CommunicationDelivery(queue.outer.receiverHolder.deliveryStore, list, event);
                    for (Object listener : queue) {
                        try {
                            if (event.type.equals(PlaceEvent.Type.ARRIVE_EVENT)) {
                                beginDelivery.deliver();
                            } else if (event.type.equals(PlaceEvent.Type.DEPART_EVENT)) {
                                delivery.departureTime = event.departureTime;
                                beginDelivery.deliver();
                            }
                        } catch (Exception e) {
                            Logger failureLogger = CentralCommunicationManager.log;
                            Log.w(CentralCommunicationManager.class.getName(), "Place-triggered delivery failed", e);
                        }
                    }
                    beginDelivery.finish();
                } catch (InterruptedException e2) {
                    Thread.currentThread().interrupt();
                } catch (TimeoutException e3) {
                    Logger logger = CentralCommunicationManager.log;
                    (new Object[1])[0] = placeEvent.placeId;
                }
            }
        };
        // Arrive maps to PLACE_ENTRY, depart to PLACE_EXIT and any other type to null; the result
        // goes with the event to the response wrapper.
        Communication.TriggerType eventType = CommunicationFactory.toPlaceEventType(placeEvent.type);
        // The request body pairs the place event with the profile id from the client's
        // registration properties.
        OrganizationPlaceEvent placeEventRequest = LoggerFactory.toOrganizationPlaceEvent(placeEvent, client.registrationProvider.getRegistrationProperties().profileId);
        PostAsync request = new PostAsync<>(client.executor);
        Boolean filter = false;
        UrlBuilder urlBuilder = client.urlBuilder;
        String apiVersion = ApiPaths.apiVersion;
        String[] pathSegments = new String[2];
        pathSegments[0] = "content";
        // filter is false, so the second path segment becomes "search?filter=false", and the URL
        // is built from the API version, "content" and that segment.
        String query = "?filter=" + filter;
        pathSegments[1] = "search" + query;
        // The ContentDescriptor[] response passes through ContentClient$1 together with the
        // trigger type, the event and the callback above.
        request.postAsync(urlBuilder.buildUserUrl(apiVersion, pathSegments), placeEventRequest, ContentDescriptor[].class, new ContentClient$1(client, eventType, placeEvent, callback));
    }

    /**
     * Does nothing when disabled. Otherwise the single communication is stored in the delivery
     * store first and then delivered through the queue, which records its analytics event and runs
     * one delivery per listener.
     */
    public final void deliverCommunication(Communication communication) {
        if (isEnabled()) {
            List<Communication> list = new ArrayList<>();
            list.add(communication);
            this.receiverHolder.deliveryStore.store(list);
            this.deliveryQueue.deliverCommunications(list);
        }
    }

    @Override
    public final void onCommunicationTriggered(PlaceEvent placeEvent) {
        if (isEnabled()) {
            reportPlaceEvent(placeEvent);
        }
    }

    @Override
    public final void onPlaceExited(PlaceEvent placeEvent) {
        if (isEnabled()) {
            reportPlaceEvent(placeEvent);
        }
    }

    /**
     * With at least one listener registered, each clicked id is looked up in the communication
     * cache and the queue's listeners are walked. With none, the host app's launch intent is
     * started from the held application context. A null id list throws before either branch.
     */
    public final void onCommunicationClicked(List<String> contentIds) {
        new StringBuilder("CentralCommunicationManager.communicationClicked : ").append(contentIds.size());
        List<Communication> communications = new ArrayList<>();
        if (this.deliveryQueue.count() > 0) {
            for (String contentId : contentIds) {
                communications.add((Communication) ServiceLocator.getInstance().communicationCache.find(contentId));
            }
            this.deliveryQueue.processQueuedEvents();
        } else {
            ContextHolder.getInstance();
            Context context = ContextHolder.getContext();
            context.startActivity(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        }
    }

    /**
     * Visit updates are ignored.
     */
    @Override
    public final void onVisitUpdate(VisitUpdate visitUpdate) {
    }
}
