package com.ralrelix.sdk.location;

/**
 * Source of the device's last known location
 */
public interface LocationSource {

    LocationSnapshot getLocation();
}
