package com.ralrelix.sdk.proximity;

import com.ralrelix.internal.LoggerFactory;
import com.ralrelix.sdk.cache.BoundedStore;
import com.ralrelix.sdk.cache.KeyValueStore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Storage for data masks with limited capacity
 */
public final class DataMaskRepository {

    public KeyValueStore<String> masks;
    public Map<String, byte[]> maskValues;
    private static int maxMasks = 2500;
    private static DataMaskRepository instance;

    private DataMaskRepository() {
        // Capped at 2500. The 2501st distinct mask wipes all stored masks first.
        this.masks = new BoundedStore("proximity.datamasks", maxMasks);
        // Kept only in memory, separate from the persisted masks.
        this.maskValues = new LinkedHashMap();
    }

    /**
     * @return instance of DataMaskRepository
     */
    public static DataMaskRepository getInstance() {
        if (instance == null) {
            instance = new DataMaskRepository();
        }
        return instance;
    }

    /**
     * Stores the mask under a key derived from activityId
     *
     * @param mask       to save
     * @param activityId from which the key is derived
     */
    public final void saveMask(String mask, String activityId) {
        // Masks are keyed by the derived key, not by activityId itself.
        String sourceId = LoggerFactory.toMaskKey(activityId);
        this.masks.put(sourceId, mask);
    }

}
