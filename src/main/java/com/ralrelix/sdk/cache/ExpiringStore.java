/*
 * Keeps values in one store and their write times, in milliseconds, in a parallel store under the
 * same key. get treats an entry as gone once its age reaches ttlSeconds and deletes both parts.
 * put, remove and clear touch both stores so they stay in step, and a value with no timestamp is
 * also dropped on read.
 */
package com.ralrelix.sdk.cache;

import java.util.List;

public abstract class ExpiringStore<T> implements KeyValueStore<T> {

    private long ttlSeconds;
    public KeyValueStore<T> memory;
    public KeyValueStore<Long> timestamps;
    private Class<T> valueClass;

    public ExpiringStore(Class<T> valueClass, long ttlSeconds, KeyValueStore<T> memory, KeyValueStore<Long> timestamps) {
        this.ttlSeconds = ttlSeconds;
        this.memory = memory;
        this.timestamps = timestamps;
        this.valueClass = valueClass;
    }

    @Override
    public final T get(String key, Class<T> valueClass) {
        KeyValueStore<Long> timestampsStore = this.timestamps;
        Long timestamp = timestampsStore.get(key, Long.class);
        T result;

        if (timestamp != null) {
            Long now = Long.valueOf(System.currentTimeMillis());
            boolean expired = false;

            // A ttlSeconds below 1 turns expiry off, and a timestamp not earlier than now never
            // expires. Age is floored to whole seconds: with ttl 900, a write at 0 ms is still
            // returned at 899,999 ms and expired at 900,000 ms.
            if (this.ttlSeconds >= 1L && timestamp != null && now != null) {
                long delta = (now - timestamp) / 1000L;
                if (now > timestamp && delta >= ttlSeconds) {
                    expired = true;
                }
            }

            if (expired == false) {
                return this.memory.get(key, this.valueClass);
            }

        }

        // missing or expired: drop whatever is left of the entry
        timestampsStore.remove(key);
        this.memory.remove(key);
        result = null;

        return result;
    }

    @Override
    public final List<T> getAll(Class<T> valueClass) {
        // Returns every stored value without checking timestamps, and uses the valueClass field
        // rather than the argument.
        return this.memory.getAll(this.valueClass);
    }

    @Override
    public final void clear() {
        this.memory.clear();
        this.timestamps.clear();
    }

    @Override
    public final void remove(String key) {
        this.memory.remove(key);
        this.timestamps.remove(key);
    }

    @Override
    public final void put(String key, T value) {
        this.memory.put(key, value);
        this.timestamps.put(key, Long.valueOf(System.currentTimeMillis()));
    }

    @Override
    public final int size() {
        return this.memory.size();
    }

}
