/*
 * Cached value stamped with its creation time from a Clock; the clock decides expiry against a
 * time-to-live, and compareTo sorts entries newest first.
 */
package com.ralrelix.internal.cache;

import com.ralrelix.callback.Callback;
import com.ralrelix.platform.system.Clock;

public class CacheEntry<T> implements Callback, Comparable {
    String key;
    T value;
    private long timeToLive;
    private final Clock timeProvider;
    private Long createdAt;

    public CacheEntry() {
        this.timeProvider = new com.ralrelix.internal.LoggerFactory();
    }

    /**
     * A null value or clock throws IllegalArgumentException through checkNotNull; the creation
     * time is read from the clock once, here.
     */
    public CacheEntry(T value, long timeToLive, Clock timeProvider) {
        TieredCacheStore.checkNotNull(value, "value");
        TieredCacheStore.checkNotNull(timeProvider, "timeProvider");
        this.value = value;
        this.timeToLive = timeToLive;
        this.timeProvider = timeProvider;
        this.createdAt = timeProvider.now();
    }

    /**
     * The comparison is strictly greater: an entry created at 1000 with a time-to-live of 500 is
     * still live at 1500 and expired from 1501.
     */
    public final boolean isExpired() {
        return (this.timeProvider.now() - this.createdAt) > this.timeToLive;
    }

    /**
     * Compares the other entry's time to this one's, which reverses natural order: this at 100 and
     * other at 200 gives a positive result, so newer entries sort first.
     */
    @Override
    public int compareTo(Object other) {
        return ((CacheEntry) other).createdAt.compareTo(this.createdAt);
    }
}
