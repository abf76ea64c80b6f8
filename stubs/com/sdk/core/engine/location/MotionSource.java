// Stand-in for the vendor's proximity SDK part MotionSource: takes the position readings.
package com.sdk.core.engine.location;

public interface MotionSource {
    void addFix(LocationFix locationFix);
}
