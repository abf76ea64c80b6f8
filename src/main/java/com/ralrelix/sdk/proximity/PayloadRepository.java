/*
 * Lazily created shared holder of a persistent payload cache named "proximity.payloads", whose
 * entries expire 60 days after writing.
 */
package com.ralrelix.sdk.proximity;

import com.ralrelix.sdk.cache.KeyValueStore;
import com.ralrelix.sdk.cache.TtlCache;

public final class PayloadRepository {
    public KeyValueStore<String> payloads = new TtlCache(String.class, "proximity.payloads");
    private static PayloadRepository instance;

    private PayloadRepository() {
    }

    public static PayloadRepository getInstance() {
        if (instance == null) {
            instance = new PayloadRepository();
        }
        return instance;
    }

    public static String normalizeKey(String identifier) {
        // Upper-cases with the default locale, and null passes through as null.
        return identifier != null ? identifier.toUpperCase() : null;
    }
}
