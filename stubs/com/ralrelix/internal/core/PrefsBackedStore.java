// Stand-in for the vendor's proximity SDK part PrefsBackedStore: elements kept as JSON in SharedPreferences under
// the key that toKey gives.
package com.ralrelix.internal.core;

import android.content.SharedPreferences;

import com.ralrelix.internal.LoggerFactory;
import com.ralrelix.logging.Logger;

public abstract class PrefsBackedStore {
    public static final Logger logging = LoggerFactory.getLogger(PrefsBackedStore.class.getName());

    protected final SharedPreferences preferences;
    private final Class<?> elementType;

    protected PrefsBackedStore(SharedPreferences preferences, Class<?> elementType) {
        this.preferences = preferences;
        this.elementType = elementType;
    }

    protected abstract Object toKey(Object element);

    /** The element stored under the key, or null when there is none or it does not parse. */
    public Object find(Object key) {
        String json = preferences.getString(String.valueOf(key), null);
        if (json == null) {
            return null;
        }
        try {
            return LoggerFactory.fromJson(json, elementType);
        } catch (Exception e) {
            return null;
        }
    }
}
