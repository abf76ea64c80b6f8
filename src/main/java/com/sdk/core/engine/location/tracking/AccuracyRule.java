/*
 * A rule for a device that has barely moved. When the last two fixes are under 50 m apart and the
 * newest is less than five minutes old, it shortens the tracker's delay by the time already
 * elapsed. Otherwise it leaves the tracker unchanged.
 */
package com.sdk.core.engine.location.tracking;

import com.ralrelix.internal.LoggerFactory;
import com.ralrelix.logging.Logger;
import com.sdk.core.engine.location.Rule;
import com.sdk.core.engine.location.Tracker;
import com.sdk.core.engine.location.TriggerEvent;
import com.sdk.core.engine.location.reading.Reading;

import java.util.List;

public class AccuracyRule implements Rule {
    private static final Logger LOG = LoggerFactory.getLogger(AccuracyRule.class.getName());
    /**
     * Must be assigned before onLocation reaches the setDelay branch.
     */
    public Tracker tracker;
    private final LocationHistory history;

    public AccuracyRule(LocationHistory locationHistory) {
        this.history = locationHistory;
    }

    @Override
    public final void onLocation(Reading reading) {
        boolean closeToLast;
        // With fewer than two fixes, lastSegmentDistance returns Float.MAX_VALUE, so this branch
        // is never taken.
        if (this.history.lastSegmentDistance() < 50.0f) {
            closeToLast = true;
        } else {
            closeToLast = false;
        }
        if (closeToLast && this.history.elapsedSinceLast() < 300000) {
            Float.valueOf(this.history.lastSegmentDistance());
            // For example, a reading with getTimeSeconds of 600 and 120000 ms elapsed since the
            // last fix sets a delay of 600000 − 120000 = 480000 ms.
            this.tracker.setDelay((reading.getTimeSeconds() * 1000L) - this.history.elapsedSinceLast());
            return;
        }
        Float.valueOf(this.history.lastSegmentDistance());
    }

    @Override
    public final boolean shouldFire(Reading reading, List<TriggerEvent> list) {
        // Accepts every reading.
        return true;
    }
}
