/*
 * Checked exception thrown by JsonMapper.deserialize; each of its four constructors passes the
 * message and cause straight to Exception.
 */
package com.ralrelix.internal.json;

public final class MappingException extends Exception {

    public MappingException() {
        super();
    }

    public MappingException(String message) {
        super(message);
    }

    public MappingException(final String message, final Throwable throwable) {
        super(message, throwable);
    }

    public MappingException(final Throwable throwable) {
        super(throwable);
    }

}
