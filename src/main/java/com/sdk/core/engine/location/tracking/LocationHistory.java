/*
 * A time-ordered list of fixes. It serves both as the MotionSource sink that new fixes go into and
 * as the ScanListener. The list is seeded with a placeholder, so it is never empty and last()
 * always has a value. Each addFix or getFixes call drops fixes more than an hour old while keeping
 * at least one. The rules and SpeedEstimator read elapsed time, the last segment length and the
 * full list from it.
 */
package com.sdk.core.engine.location.tracking;

import com.ralrelix.platform.system.Clock;
import com.sdk.core.engine.location.LocationFix;
import com.sdk.core.engine.location.MotionSource;
import com.sdk.core.engine.location.ScanListener;
import com.sdk.core.engine.location.geometry.GeoUtils;

import java.util.LinkedList;
import java.util.List;

public final class LocationHistory implements MotionSource, ScanListener {
    private final Clock clock;
    private final GeoUtils geo;
    private final LinkedList<LocationFix> fixes;
    /**
     * The placeholder has time 0. While it is the last entry, elapsedSinceLast equals clock.now().
     * Until trim removes it, it also serves as the previous point for lastSegmentDistance and as
     * the first point in the speed estimate.
     */
    private final LocationFix dummyFix = new LocationFix(0.0d, 0.0d, 0.0f, "x-dummy", 0);

    public LocationHistory(Clock clock, GeoUtils geoUtils) {
        this.clock = clock;
        this.geo = geoUtils;
        this.fixes = new LinkedList<>();
        this.fixes.add(this.dummyFix);
    }

    // drops fixes older than one hour, always keeping at least one
    private void trim() {
        // Only the head of the list is checked, so trimming relies on fixes being appended in time
        // order. The size guard keeps the last remaining fix even when it is stale.
        while (this.fixes.size() > 1 && this.fixes.getFirst().time < this.clock.now() - 3600000) {
            this.fixes.removeFirst();
        }
    }

    private LocationFix last() {
        return this.fixes.getLast();
    }

    @Override
    public final void onWifiScan() {
        LinkedList<LocationFix> linkedList = this.fixes;
        LocationFix last = last();
        if (last == this.dummyFix) {
            return;
        }
        // The copy keeps the position and accuracy but takes the current time. As a result,
        // elapsedSinceLast restarts near 0 and lastSegmentDistance becomes 0. No trim runs on this
        // path.
        linkedList.add(new LocationFix(last.latitude, last.longitude, last.accuracy, "x-wifi", this.clock.now()));
    }

    @Override
    public final void addFix(LocationFix locationFix) {
        // A null fix is ignored.
        if (locationFix != null) {
            this.fixes.add(locationFix);
            trim();
        }
    }

    public final long elapsedSinceLast() {
        return this.clock.now() - last().time;
    }

    /**
     * Trims first, then returns the internal list itself rather than a copy.
     */
    public final List<LocationFix> getFixes() {
        trim();
        return this.fixes;
    }

    public final float lastSegmentDistance() {
        LocationFix locationFix;
        int size = this.fixes.size();
        // With only one entry there is no previous fix, and Float.MAX_VALUE is returned so that
        // any distance threshold fails.
        if (size > 1) {
            locationFix = this.fixes.get(size - 2);
        } else {
            locationFix = null;
        }
        return locationFix == null ? Float.MAX_VALUE : GeoUtils.distanceMeters(last(), locationFix);
    }
}
