/*
 * Estimates the current speed as a weighted average of the speeds between consecutive fixes in
 * LocationHistory. The whole estimate is recomputed on every call. The sums are reset at the start
 * of each call and the method is synchronized, so concurrent callers do not mix partial totals.
 * When no pair of fixes contributes any weight, a fixed default speed is returned.
 */
package com.sdk.core.engine.location.tracking;

import com.ralrelix.platform.system.Clock;
import com.sdk.core.engine.location.LocationFix;
import com.sdk.core.engine.location.geometry.GeoUtils;

import java.util.Iterator;

public final class SpeedEstimator {
    private final Clock clock;
    private final LocationHistory history;
    private final GeoUtils geo;
    private double speedSum = 0.0d;
    private double weightSum = 0.0d;

    public SpeedEstimator(Clock clock, LocationHistory locationHistory, GeoUtils geoUtils) {
        this.clock = clock;
        this.history = locationHistory;
        this.geo = geoUtils;
    }

    /**
     * Scales by 1620/3600 = 0.45. For example, 20 gives 9.0 and 40 gives 18.0.
     */
    public static double convertSpeed(double d) {
        return (d * 1620.0d) / 3600.0d;
    }

    // weighted average of the speeds between consecutive fixes; recent fixes weigh more
    public final synchronized double estimateSpeed() {
        this.speedSum = 0.0d;
        this.weightSum = 0.0d;
        // getFixes trims the list and never returns it empty, so the first next() call has an
        // element.
        Iterator<LocationFix> it = this.history.getFixes().iterator();
        LocationFix previous = it.next();
        while (it.hasNext()) {
            LocationFix current = it.next();
            long elapsed = current.time - previous.time;
            // Pairs with equal or reversed timestamps are skipped, which also avoids dividing by
            // zero.
            if (elapsed > 0) {
                double distance = GeoUtils.distanceMeters(current, previous);
                long ageMinutes = (this.clock.now() - current.time) / 1000L / 60L;
                // Meters per millisecond times 1000. For example, 600 m over 120000 ms gives 5.0.
                double speed = distance / elapsed * 1000.0d;
                // An age of 1 minute weighs 1.0, 16 minutes weighs 0.5, and 0 minutes weighs
                // 31/30. Pairs 31 or more minutes old weigh 0.
                double recency = Math.max(31.0d - ageMinutes, 0.0d) / 30.0d;
                double confidence;
                // A pair faster than convertSpeed(20) = 9.0 gets full confidence. Slower pairs get
                // 0.5 when under 5 minutes apart, 0.25 when over 15 minutes apart, and 1.0 in
                // between.
                if (!(speed > convertSpeed(20.0d))) {
                    if (elapsed < 300000) {
                        confidence = 0.5d;
                    } else if (elapsed > 900000) {
                        confidence = 0.25d;
                    } else {
                        confidence = 1.0d;
                    }
                } else {
                    confidence = 1.0d;
                }
                // For example, speed 5.0 over a 2-minute gap at age 16 minutes has weight 0.5 ×
                // 0.5 = 0.25.
                double weight = confidence * recency;
                this.speedSum = speed * weight + this.speedSum;
                this.weightSum = weight + this.weightSum;
            }
            previous = current;
        }
        // When no pair contributes weight, for instance because there is a single fix or all fixes
        // are older than 31 minutes, the default convertSpeed(40) = 18.0 is returned.
        if (this.weightSum < 1.0E-9d) {
            return convertSpeed(40.0d);
        }
        return this.speedSum / this.weightSum;
    }
}
