// Stand-in for the vendor's proximity SDK part IntervalCalculator: the seconds until the next reading.
package com.sdk.core.engine.location.interval;

import com.sdk.core.engine.location.reading.Reading;

public interface IntervalCalculator {
    long intervalSeconds(Reading reading);
}
