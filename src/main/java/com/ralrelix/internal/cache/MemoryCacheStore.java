/*
 * Keeps cache entries in a ConcurrentHashMap for the life of the instance and serves as the fast
 * tier in TieredCacheStore.
 */
package com.ralrelix.internal.cache;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MemoryCacheStore<T> implements CacheStore<T> {
    private final Map<String, CacheEntry<T>> entries;

    public MemoryCacheStore() {
        this.entries = new ConcurrentHashMap<>();
    }

    @Override
    public final int size() {
        return this.entries.size();
    }

    @Override
    public final CacheEntry<T> get(String key) {
        return this.entries.get(key);
    }

    @Override
    public final void put(String key, CacheEntry<T> entry) {
        entry.key = key;
        this.entries.put(key, entry);
    }

    @Override
    public final void clear() {
        this.entries.clear();
    }

    @Override
    public final void remove(String key) {
        this.entries.remove(key);
    }

    @Override
    public final Collection<CacheEntry<T>> getAll() {
        return this.entries.values();
    }
}
