// Stand-in for the vendor's proximity SDK part AirplaneCallback: told when airplane mode goes on or off.
package com.sdk.core.engine.location;

public interface AirplaneCallback {
    void onAirplaneModeOn();

    void onAirplaneModeOff();
}
