// Stand-in for the vendor's proximity SDK part ProximityError: the SDK's error codes.
package com.ralrelix.proximity.core.error;

public enum ProximityError {
    PROXIMITY_INTERNAL_JSON_PARSE_ERROR
}
