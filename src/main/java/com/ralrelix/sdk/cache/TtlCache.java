package com.ralrelix.sdk.cache;

/**
 * Cache whose entries expire after a fixed TTL, kept either in SharedPreferences or in memory
 */
public final class TtlCache<T> extends ExpiringStore<T> {

    /**
     * Persistent; entries expire after 60 * 60 * 24 * 60 = 5,184,000 seconds (60 days).
     */
    public TtlCache(Class<T> valueClass, String name) {
        super(valueClass, 60 * 60 * 24 * 60L, new BoundedStore(name), new BoundedStore(name + "_keyTimes"));
    }

    public TtlCache(Class<T> valueClass) {
        // In memory; entries expire after 60 * 15 = 900 seconds (15 minutes).
        super(valueClass, 60 * 15L, new MemoryStore(), new MemoryStore());
    }
}
