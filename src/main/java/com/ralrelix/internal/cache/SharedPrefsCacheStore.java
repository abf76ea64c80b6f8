/*
 * Persists cache entries as JSON strings in a private SharedPreferences file, one key per entry.
 * It opens the preferences on every call and commits each change synchronously.
 */
package com.ralrelix.internal.cache;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public final class SharedPrefsCacheStore<T> implements CacheStore<T> {
    private final Context context;
    private final String prefsName;
    private CacheEntrySerializer<T> serializer;

    public <X> SharedPrefsCacheStore(Context context, String preferencesName, Class<T> clazz) {
        this.context = context;
        this.prefsName = preferencesName;
        this.serializer = new CacheEntrySerializer<>(clazz);
    }

    /**
     * A missing key yields null without touching the serializer; data that fails to parse also
     * yields null, through the serializer.
     */
    private CacheEntry<T> getEntry(String data) {
        return data != null ? this.serializer.deserialize(data) : null;
    }

    private SharedPreferences.Editor getEditor() {
        return getPrefs().edit();
    }

    private SharedPreferences getPrefs() {
        return this.context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
    }

    @Override
    public final int size() {
        Map<String, ?> data = getPrefs().getAll();
        return data != null && data.values() != null ? data.values().size() : 0;
    }

    @Override
    public final CacheEntry<T> get(String key) {
        return getEntry(getPrefs().getString(key, null));
    }

    @Override
    public final void put(String key, CacheEntry<T> entry) {
        entry.key = key;
        String content = this.serializer.serialize(entry);
        SharedPreferences.Editor editor = getEditor();
        editor.putString(key, content);
        editor.commit();
    }

    @Override
    public final void clear() {
        SharedPreferences.Editor editor = getEditor();
        editor.clear();
        editor.commit();
    }

    @Override
    public final void remove(String key) {
        SharedPreferences.Editor editor = getEditor();
        editor.remove(key);
        editor.commit();
    }

    @Override
    public final Collection<CacheEntry<T>> getAll() {
        Map<String, ?> data = getPrefs().getAll();
        Collection<CacheEntry<T>> entries = new ArrayList<>();
        for (Object value : data.values()) {
            entries.add(getEntry((String) value));
        }
        return entries;
    }
}
