// Stand-in for the vendor's proximity SDK part PlaceManager: monitors the places of the PlaceCache. While it runs,
// its tracker reads the device's location at each interval, and an entry into or exit from a place's fence opens
// or closes a visit and goes as a PlaceEvent to the registry, whose adapters tell the app's VisitListeners.
package com.ralrelix.internal.places;

import android.os.Handler;
import android.os.Looper;

import com.geo.places.model.Place;
import com.ralrelix.internal.ContextHolder;
import com.ralrelix.internal.location.events.PlaceEvent;
import com.ralrelix.internal.location.events.PlaceEventListener;
import com.ralrelix.internal.location.events.PlaceEventRegistry;
import com.ralrelix.internal.location.events.VisitUpdate;
import com.ralrelix.sdk.location.provider.AndroidLocationSource;
import com.sdk.core.engine.location.LocationFix;
import com.sdk.core.engine.location.Tracker;
import com.sdk.core.engine.location.geometry.FenceGeometry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlaceManager {
    private static PlaceManager instance;

    public final PlaceEventRegistry registry = new PlaceEventRegistry();
    public final Map<VisitListener, ListenerAdapter> listeners = new HashMap<>();
    public final PlaceCache placeCache = new PlaceCache();
    public final Tracker tracker = new PlaceTracker();
    private volatile boolean monitoring;

    private PlaceManager() {
    }

    public static synchronized PlaceManager getInstance() {
        if (instance == null) {
            instance = new PlaceManager();
        }
        return instance;
    }

    public boolean isMonitoring() {
        return monitoring;
    }

    public List<PlaceVisit> currentVisits() {
        return placeCache.currentVisits();
    }

    /** Hands arrivals and departures to a VisitListener as the start and end of a visit. */
    public final class ListenerAdapter implements PlaceEventListener {
        private final VisitListener listener;

        public ListenerAdapter(VisitListener listener) {
            this.listener = listener;
        }

        @Override
        public void onCommunicationTriggered(PlaceEvent placeEvent) {
            listener.onVisitStart(placeCache.lookup(placeEvent.placeId));
        }

        @Override
        public void onPlaceExited(PlaceEvent placeEvent) {
            listener.onVisitEnd(placeCache.lookup(placeEvent.placeId));
        }

        @Override
        public void onVisitUpdate(VisitUpdate visitUpdate) {
        }
    }

    private final class PlaceTracker implements Tracker {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private long delayMillis = 60000L;

        @Override
        public void setDelay(long delayMillis) {
            if (delayMillis > 0) {
                this.delayMillis = delayMillis;
            }
        }

        /** This tracker's interval is set by setDelay alone. */
        @Override
        public void setSpeed(double speed) {
        }

        @Override
        public void start() {
            if (!monitoring) {
                monitoring = true;
                handler.post(this);
            }
        }

        @Override
        public void stop() {
            monitoring = false;
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            if (!monitoring) {
                return;
            }
            LocationFix fix = null;
            try {
                fix = new AndroidLocationSource(ContextHolder.getContext()).getLocation();
            } catch (SecurityException e) {
                // no location permission: nothing to check this round
            }
            if (fix != null) {
                checkPlaces(fix);
            }
            handler.postDelayed(this, delayMillis);
        }

        private void checkPlaces(LocationFix fix) {
            for (Place place : placeCache.places) {
                String placeId = place.getName();
                boolean inside = FenceGeometry.containsPoint(place, fix);
                PlaceVisit visit = placeCache.lookup(placeId);
                if (inside && visit == null) {
                    visit = new PlaceVisit();
                    visit.placeId = placeId;
                    visit.visitId = UUID.randomUUID().toString();
                    placeCache.visits.put(placeId, visit);
                    registry.fire(event(PlaceEvent.Type.ARRIVE_EVENT, placeId, fix.time, 0L));
                } else if (!inside && visit != null) {
                    registry.fire(event(PlaceEvent.Type.DEPART_EVENT, placeId, 0L, fix.time));
                    placeCache.visits.remove(placeId);
                }
            }
        }

        private PlaceEvent event(PlaceEvent.Type type, String placeId, long arrivalTime, long departureTime) {
            PlaceEvent event = new PlaceEvent();
            event.type = type;
            event.placeId = placeId;
            event.arrivalTime = arrivalTime;
            event.departureTime = departureTime;
            return event;
        }
    }
}
