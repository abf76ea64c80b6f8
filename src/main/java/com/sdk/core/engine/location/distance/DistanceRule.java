/*
 * A rule that, on each reading, scales the current estimate from SpeedEstimator and pushes it to
 * the tracker. It never blocks events.
 */
package com.sdk.core.engine.location.distance;

import com.ralrelix.internal.LoggerFactory;
import com.ralrelix.logging.Logger;
import com.sdk.core.engine.location.Rule;
import com.sdk.core.engine.location.Tracker;
import com.sdk.core.engine.location.TriggerEvent;
import com.sdk.core.engine.location.reading.Reading;
import com.sdk.core.engine.location.tracking.SpeedEstimator;

import java.util.List;

public class DistanceRule implements Rule {
    private static final Logger LOG = LoggerFactory.getLogger(DistanceRule.class.getName());
    /**
     * Must be assigned before the first onLocation call that passes the threshold, or setSpeed
     * will throw.
     */
    public Tracker tracker;
    private final SpeedEstimator speedSource;

    public DistanceRule(SpeedEstimator speedSource) {
        this.speedSource = speedSource;
    }

    @Override
    public final void onLocation(Reading reading) {
        // The estimate is divided by 60 and applied only when the result exceeds 1. For example,
        // 90 gives 1.5, which is sent to the tracker. An estimate of 45 gives 0.75, and the
        // tracker's speed stays as it was.
        double scaledSpeed = this.speedSource.estimateSpeed() / 60.0d;
        if (scaledSpeed > 1.0d) {
            Double.valueOf(scaledSpeed);
            Double.valueOf(this.speedSource.estimateSpeed());
            this.tracker.setSpeed(scaledSpeed);
        }
    }

    @Override
    public final boolean shouldFire(Reading reading, List<TriggerEvent> list) {
        // Accepts every reading, so this rule never holds back events.
        return true;
    }
}
