// Stand-in for the vendor's proximity SDK part SerializationException: an object could not be written as JSON.
package com.ralrelix.internal.json;

public final class SerializationException extends Exception {
    public SerializationException(Throwable cause) {
        super(cause);
    }
}
