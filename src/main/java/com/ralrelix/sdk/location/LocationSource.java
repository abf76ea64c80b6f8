package com.ralrelix.sdk.location;

import com.sdk.core.engine.location.LocationFix;

/**
 * Source of the device's last known location
 */
public interface LocationSource {

    LocationFix getLocation();
}
