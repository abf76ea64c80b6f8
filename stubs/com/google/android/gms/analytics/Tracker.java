// Stand-in for Google Analytics (play-services-analytics), which can't run beside the Play services
// auth library here. Hits are kept in memory and sent nowhere.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final Map<String, String> params = new HashMap<>();
    private final List<Map<String, String>> sentHits = new ArrayList<>();

    Tracker(String trackingId) {
        params.put("&tid", trackingId);
    }

    /** Sets a parameter sent with every later hit, such as "&cd" for the screen name. */
    public void set(String key, String value) {
        params.put(key, value);
    }

    /** Records the hit, with the tracker's own parameters under the hit's. */
    public void send(Map<String, String> hit) {
        Map<String, String> merged = new HashMap<>(params);
        merged.putAll(hit);
        synchronized (sentHits) {
            sentHits.add(merged);
        }
    }
}
