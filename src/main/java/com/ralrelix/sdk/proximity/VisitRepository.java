package com.ralrelix.sdk.proximity;

import com.ralrelix.sdk.cache.BoundedStore;
import com.ralrelix.sdk.cache.KeyValueStore;
import com.ralrelix.proximity.data.VisitRecord;

import java.util.List;

/**
 * Storage for Visits, persisted under a given name
 */
public final class VisitRepository {
    /**
     * Unbounded. No capacity is passed to BoundedStore.
     */
    public KeyValueStore<VisitRecord> store = null;

    public VisitRepository(String name) {
        this.store = new BoundedStore("VisitRepository." + name);
    }

    /**
     * @param deviceId for Visit to save & map
     * @param summary  Visit to save
     */
    public final void put(String deviceId, VisitRecord summary) {
        // A later put with the same deviceId replaces the earlier visit.
        this.store.put(deviceId, summary);
    }

    /**
     * @param summaries to remove
     */
    public final void removeAll(List<VisitRecord> summaries) {
        for (VisitRecord summary : summaries) {

            // Removal is by deviceId, so any visit stored under that id goes, even if it differs
            // from this summary.
            String deviceId = summary.deviceId;
            this.store.remove(deviceId);
        }
    }
}
