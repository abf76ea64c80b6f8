/*
 * Keeps entries in a LinkedHashMap inside the process and ignores valueClass, so nothing outlives
 * the object.
 */
package com.ralrelix.sdk.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MemoryStore<T> implements KeyValueStore<T> {

    private Map<String, T> entries = new LinkedHashMap();

    @Override
    public final T get(String key, Class<T> valueClass) {
        return this.entries.get(key);
    }

    @Override
    public final List<T> getAll(Class<T> valueClass) {
        // Returns a new list in insertion order, so callers can change it without touching the
        // map. Overwriting a key keeps its original position.
        return new ArrayList(this.entries.values());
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
    public final void put(String key, T value) {
        this.entries.put(key, value);
    }

    @Override
    public final int size() {
        return this.entries.size();
    }

}
