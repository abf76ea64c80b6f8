package com.dranovio.attendee.ui.helpers;

import android.os.AsyncTask;

import com.dranovio.attendee.util.MapPathFinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds a path finder per map and computes routes between two booths off the UI thread. The last
 * pair asked for and the last route found are kept for the route and map screens.
 */
public final class RoutingManager {

    public interface RouteCallback {
        void onRouteComputed(boolean success);
    }

    private static RoutingManager instance;

    private final Map<String, MapPathFinder> routers = new HashMap<>();
    public String lastFrom;
    public String lastTo;
    public boolean routing;
    public RouteTask routeTask;
    public RouteCallback listener;
    /** The route found last, and the map it lies on. */
    public MapPathFinder.PathResult lastRoute;
    public String lastMap;

    private RoutingManager() {
    }

    public static synchronized RoutingManager getInstance() {
        if (instance == null) {
            instance = new RoutingManager();
        }
        return instance;
    }

    public synchronized void registerRouter(String mapName, MapPathFinder router) {
        routers.put(mapName, router);
    }

    /**
     * Finds the route from the first booth to the second on the named map, and tells the listener
     * whether one was found.
     */
    public final class RouteTask extends AsyncTask<String, Void, MapPathFinder.PathResult> {

        private String mapName;

        @Override
        protected MapPathFinder.PathResult doInBackground(String... params) {
            routing = true;
            mapName = params[2];
            MapPathFinder router;
            synchronized (RoutingManager.this) {
                router = routers.get(mapName);
            }
            return router == null ? null : router.findPath(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(MapPathFinder.PathResult result) {
            routing = false;
            boolean found = result != null && result.reachable && result.points != null;
            if (found) {
                lastRoute = result;
                lastMap = mapName;
            }
            if (listener != null) {
                listener.onRouteComputed(found);
            }
        }

        @Override
        protected void onCancelled(MapPathFinder.PathResult result) {
            routing = false;
        }
    }
}
