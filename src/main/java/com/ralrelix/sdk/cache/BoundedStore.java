/*
 * Wraps a SharedPreferencesStore named by the constructor and passes every call through to it. The
 * exception is put, which first empties the whole store once a positive capacity has been reached.
 */
package com.ralrelix.sdk.cache;

import java.util.List;

public final class BoundedStore<T> implements KeyValueStore<T> {

    private SharedPreferencesStore<T> delegate;
    /**
     * Zero, the default set by the one-argument constructor, or any negative value means no limit.
     */
    private int capacity = 0;

    public BoundedStore(String name) {
        this.delegate = new SharedPreferencesStore(name);
    }

    public BoundedStore(String name, int capacity) {
        this.capacity = capacity;
        this.delegate = new SharedPreferencesStore(name);
    }

    @Override
    public final T get(String key, Class<T> valueClass) {
        return this.delegate.get(key, valueClass);
    }

    @Override
    public final List<T> getAll(Class<T> valueClass) {
        return this.delegate.getAll(valueClass);
    }

    @Override
    public final void clear() {
        this.delegate.clear();
    }

    @Override
    public final void remove(String key) {
        this.delegate.remove(key);
    }

    @Override
    public final void put(String key, T value) {
        SharedPreferencesStore<T> prefs = this.delegate;
        int capacity = this.capacity;

        // when full, everything stored so far is dropped
        if (capacity > 0 && prefs != null) {
            if (prefs.size() >= capacity) {
                prefs.clear();
            }
        }

        this.delegate = prefs;
        this.delegate.put(key, value);
    }

    @Override
    public final int size() {
        return this.delegate.size();
    }

}
