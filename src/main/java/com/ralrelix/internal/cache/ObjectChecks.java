package com.ralrelix.internal.cache;

/**
 * An empty holder with a package-private constructor. checkNotNull creates one on every call.
 */
public final class ObjectChecks {
    ObjectChecks() {
    }
}
