package com.ralrelix.sdk.proximity;

import com.ralrelix.internal.LoggerFactory;
import com.ralrelix.sdk.cache.ExpiringStore;
import com.ralrelix.sdk.cache.TtlCache;
import com.ralrelix.proximity.core.model.SightingRecord;

/**
 * Wrapper for TTL cache persisting SightingRecords
 */
public final class SightingRepository {
    /**
     * Kept in memory for 15 minutes.
     */
    public ExpiringStore<SightingRecord> records = new TtlCache(SightingRecord.class);

    /**
     * @param key identifying SightingRecord
     * @return Boolean if a record identified by key already exists in cache
     */
    public final Boolean exists(String key) {
        // A lookup of an expired record also removes it.
        return records.get(key, SightingRecord.class) != null;
    }

    /**
     * Saves the record; an existing entry keeps its original timestamp
     *
     * @param record to save & map by its deviceId
     */
    public final void save(SightingRecord record) {
        String deviceId = LoggerFactory.toDeviceKey(record.device.id);

        // Writing only to memory keeps the first timestamp. The record therefore expires 15
        // minutes after its first save, however often it is updated.
        if (this.records.timestamps.get(deviceId, Long.class) != null) {
            this.records.memory.put(deviceId, record);
        } else {
            this.records.put(deviceId, record);
        }
    }
}
