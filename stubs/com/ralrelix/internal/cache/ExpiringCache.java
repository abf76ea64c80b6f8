// Stand-in for the vendor's proximity SDK part ExpiringCache: the store behind an AbstractCache, in memory or, with
// a preferences name, in memory in front of SharedPreferences.
package com.ralrelix.internal.cache;

import android.content.Context;

public class ExpiringCache<T> {
    final CacheStore<T> store;

    public ExpiringCache() {
        this.store = new MemoryCacheStore<>();
    }

    public ExpiringCache(Context context, String prefsName, Class<T> entryType) {
        this.store = new TieredCacheStore<>(context, prefsName, entryType);
    }
}
