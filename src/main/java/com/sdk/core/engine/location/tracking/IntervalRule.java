/*
 * A rule that turns the interval the calculator gives for each reading, in seconds, into a tracker
 * delay in milliseconds.
 */
package com.sdk.core.engine.location.tracking;

import com.ralrelix.internal.LoggerFactory;
import com.ralrelix.logging.Logger;
import com.sdk.core.engine.location.Rule;
import com.sdk.core.engine.location.Tracker;
import com.sdk.core.engine.location.TriggerEvent;
import com.sdk.core.engine.location.interval.IntervalCalculator;
import com.sdk.core.engine.location.reading.Reading;

import java.util.List;

public class IntervalRule implements Rule {
    private static final Logger LOG = LoggerFactory.getLogger(IntervalRule.class.getName());
    /**
     * Must be assigned before onLocation is given a reading with a positive interval.
     */
    public Tracker tracker;
    private final IntervalCalculator intervalCalc;

    public IntervalRule(IntervalCalculator intervalCalculator) {
        this.intervalCalc = intervalCalculator;
    }

    @Override
    public final void onLocation(Reading reading) {
        // An interval of 90 seconds becomes 90000 ms.
        long intervalMillis = this.intervalCalc.intervalSeconds(reading) * 1000L;
        // A zero or negative interval leaves the tracker's current delay in place.
        if (intervalMillis > 0) {
            this.tracker.setDelay(intervalMillis);
            Long.valueOf(intervalMillis / 1000);
            Long.valueOf(intervalMillis / 1000);
        }
    }

    @Override
    public final boolean shouldFire(Reading reading, List<TriggerEvent> list) {
        // Accepts every reading.
        return true;
    }
}
