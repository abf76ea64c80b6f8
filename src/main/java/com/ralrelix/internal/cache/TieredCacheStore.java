/*
 * Puts a MemoryCacheStore in front of a SharedPrefsCacheStore. Reads try memory first and copy
 * disk hits into memory, writes always reach disk, and clear and remove act on both. Every store
 * method is synchronized on the instance, so the two tiers change together.
 */
package com.ralrelix.internal.cache;

import android.content.Context;

import java.util.Collection;

public final class TieredCacheStore<T> implements CacheStore<T> {
    private final CacheStore<T> diskStore;
    private final CacheStore<T> memoryStore;

    public TieredCacheStore(Context context, String preferencesName, Class<T> clazz) {
        this(new MemoryCacheStore<T>(), new SharedPrefsCacheStore<T>(context, preferencesName, clazz));
    }

    private TieredCacheStore(MemoryCacheStore<T> memoryStore, SharedPrefsCacheStore<T> diskStore) {
        this.memoryStore = memoryStore;
        this.diskStore = diskStore;
    }

    /**
     * Throws IllegalArgumentException that names the argument, for example "value can not be
     * null", when the object is null; CacheEntry's constructor relies on it.
     */
    public static void checkNotNull(Object object, String objectName) {
        new ObjectChecks();
        if (object == null) {
            throw new IllegalArgumentException(objectName + " can not be null");
        }
    }

    @Override
    public final synchronized int size() {
        int count;
        count = this.memoryStore.size();
        if (count == 0) {
            count = this.diskStore.size();
        }
        return count;
    }

    @Override
    public final synchronized CacheEntry<T> get(String key) {
        CacheEntry<T> entry;
        // A disk hit is copied into memory, so the next get for that key skips deserialization.
        entry = this.memoryStore.get(key);
        if (entry == null) {
            entry = this.diskStore.get(key);
            if (entry != null) {
                this.memoryStore.put(key, entry);
            }
        }
        return entry;
    }

    @Override
    public final synchronized void put(String key, CacheEntry<T> entry) {
        if (this.memoryStore.size() > 0) {
            this.memoryStore.put(key, entry);
        }
        this.diskStore.put(key, entry);
    }

    @Override
    public final synchronized void clear() {
        this.memoryStore.clear();
        this.diskStore.clear();
    }

    @Override
    public final synchronized void remove(String key) {
        this.memoryStore.remove(key);
        this.diskStore.remove(key);
    }

    /**
     * Like the other methods this one is synchronized. When memory holds fewer entries than disk,
     * every disk entry is loaded into it and the disk collection is returned.
     */
    @Override
    public final synchronized Collection<CacheEntry<T>> getAll() {
        Collection<CacheEntry<T>> entries = this.memoryStore.getAll();
        // Reloads when memory is empty or holds fewer entries than disk, for example memory 2 and
        // disk 5. Disk entries that failed to parse come back as null and are skipped; every other
        // entry is stored under the key it carries.
        if (entries == null || entries.size() == 0 || entries.size() < this.diskStore.size()) {
            entries = this.diskStore.getAll();
            if (entries != null && entries.size() > 0) {
                for (CacheEntry<T> entry : entries) {
                    if (entry != null) {
                        this.memoryStore.put(entry.key, entry);
                    }
                }
            }
        }
        return entries;
    }
}
