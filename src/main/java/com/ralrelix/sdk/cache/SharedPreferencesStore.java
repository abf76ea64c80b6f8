/*
 * Persists values in the Android SharedPreferences file given by name, and put always writes them
 * as strings. Wrapper types go in with toString and other objects as text from
 * LoggerFactory.toJson, and get and getAll turn them back with parse using the requested class.
 * Stores opened with the same name share one file and so one set of keys.
 */
package com.ralrelix.sdk.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrelix.internal.LoggerFactory;
import com.ralrelix.internal.ContextHolder;
import com.ralrelix.proximity.core.error.ProximityError;
import com.ralrelix.proximity.core.error.ProximityException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Wrapper for SharedPreferences access
 */
public final class SharedPreferencesStore<T> implements KeyValueStore<T> {

    private String name;
    private SharedPreferences prefs;
    private Lock lock;

    public SharedPreferencesStore(String name) {
        this.name = name;
        // The context in ContextHolder has to be available before any store is built. MODE_PRIVATE
        // keeps the file to this app.
        this.prefs = ContextHolder.getInstance().context.getSharedPreferences(this.name, Context.MODE_PRIVATE);
        this.lock = new ReentrantLock();
    }

    /**
     * @param valueClass of item to return
     * @param jsonString to deserialize
     * @return item cast as type T
     */
    private static Object parse(Class valueClass, String jsonString) {
        // A String class gets the text unchanged. Any parse failure, such as "12a" requested as
        // Long, becomes a ProximityException with PROXIMITY_INTERNAL_JSON_PARSE_ERROR. Boolean
        // parsing never fails: anything other than "true", in any case, yields false.
        Object value = jsonString;

        if (valueClass != String.class) {

            try {
                if (valueClass == Long.class) {
                    value = new Long(Long.parseLong(jsonString));
                } else if (valueClass == Double.class) {
                    value = new Double(Double.parseDouble(jsonString));
                } else if (valueClass == Boolean.class) {
                    value = new Boolean(Boolean.parseBoolean(jsonString));
                } else if (valueClass == Integer.class) {
                    value = new Integer(Integer.parseInt(jsonString));
                } else {
                    value = LoggerFactory.fromJson(jsonString, valueClass);
                }
            } catch (Exception ex) {
                throw new ProximityException(ProximityError.PROXIMITY_INTERNAL_JSON_PARSE_ERROR);
            }
        }

        return value;
    }

    @Override
    public final T get(String key, Class<T> valueClass) {
        this.lock.lock();
        // A missing key yields the sentinel "does_not_exist", so a stored value equal to that text
        // also reads back as null.
        String jsonString = this.prefs.getString(key, "does_not_exist");
        this.lock.unlock();

        return "does_not_exist".equals(jsonString) ? null : (T) parse(valueClass, jsonString);
    }

    @Override
    public final List<T> getAll(Class<T> valueClass) {
        // Each entry is cast to String and parsed, and one unparsable entry makes the whole call
        // throw.
        Collection<String> items = (Collection<String>) this.prefs.getAll().values();
        List<T> values = new ArrayList();

        for (String item : items) {
            Object value = parse(valueClass, item);
            if (value == null) {
                continue;
            }
            values.add((T) value);
        }

        return values;
    }


    @Override
    public final void clear() {
        this.lock.lock();

        SharedPreferences.Editor editor = this.prefs.edit();
        editor.clear();
        editor.commit();

        this.lock.unlock();
    }

    @Override
    public final void remove(String key) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    @Override
    public final void put(String key, T value) {
        this.lock.lock();
        try {
            SharedPreferences.Editor editor = this.prefs.edit();

            // The five wrapper types are stored as plain text so that parse can read them back
            // without JSON.
            if (value.getClass() == String.class
                    || value.getClass() == Long.class
                    || value.getClass() == Double.class
                    || value.getClass() == Boolean.class
                    || value.getClass() == Integer.class) {
                editor.putString(key, value.toString());
            } else {

                String jsonString = LoggerFactory.toJson(value);
                editor.putString(key, jsonString);
            }

            // A null value or a failing conversion lands in the empty catch, so nothing is written
            // and the caller gets no error. The lock is still released after it.
            editor.commit();
        } catch (Exception ex) {
        }
        this.lock.unlock();
    }

    @Override
    public final int size() {
        Map<String, ?> entries = this.prefs.getAll();
        return entries.size();
    }
}
