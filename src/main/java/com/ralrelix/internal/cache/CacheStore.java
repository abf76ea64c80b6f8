/*
 * Contract for key-value stores of CacheEntry objects, implemented in memory, in shared
 * preferences, and as a tier of both.
 */
package com.ralrelix.internal.cache;

import java.util.Collection;

public interface CacheStore<T> {
    int size();

    CacheEntry<T> get(String key);

    void put(String key, CacheEntry<T> cacheEntry);

    void clear();

    void remove(String key);

    Collection<CacheEntry<T>> getAll();
}
