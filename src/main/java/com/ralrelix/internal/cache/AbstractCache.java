/*
 * Base for caches built on an ExpiringCache, created either with no arguments or from a context,
 * preferences name and entry type.
 */
package com.ralrelix.internal.cache;

import android.content.Context;

public abstract class AbstractCache<T> {
    public final ExpiringCache<T> cache;

    public AbstractCache() {
        this.cache = new ExpiringCache<>();
    }

    public AbstractCache(Context applicationContext, String prefsName, Class<T> entryType) {
        this.cache = new ExpiringCache<>(applicationContext, prefsName, entryType);
    }

    /**
     * Returns obj.toString(); a null object throws NullEntryException instead of yielding a
     * string.
     */
    public String toNonNullString(Object obj) {
        if (obj != null) {
            return obj.toString();
        }
        throw new NullEntryException();
    }
}
