package com.ralrelix.internal.cache;

/**
 * Thrown by AbstractCache.toNonNullString for a null argument. It carries no message.
 */
public final class NullEntryException extends RuntimeException {
}
