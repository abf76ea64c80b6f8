// Stand-in for the vendor's proximity SDK part Reading: a reading handed to the tracking rules, with its interval in
// seconds.
package com.sdk.core.engine.location.reading;

public class Reading {
    private final long timeSeconds;

    public Reading(long timeSeconds) {
        this.timeSeconds = timeSeconds;
    }

    public long getTimeSeconds() {
        return timeSeconds;
    }
}
