// Stand-in for the vendor's proximity SDK part ProximityException: an SDK failure with its error code.
package com.ralrelix.proximity.core.error;

public class ProximityException extends RuntimeException {
    public final ProximityError error;

    public ProximityException(ProximityError error) {
        super(error.name());
        this.error = error;
    }
}
