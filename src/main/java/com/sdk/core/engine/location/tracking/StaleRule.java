/*
 * A rule that lets events through while the last fix is at most 30 minutes old and otherwise
 * defers to a fallback rule's decision. It ignores onLocation.
 */
package com.sdk.core.engine.location.tracking;

import com.ralrelix.internal.LoggerFactory;
import com.ralrelix.logging.Logger;
import com.sdk.core.engine.location.Rule;
import com.sdk.core.engine.location.TriggerEvent;
import com.sdk.core.engine.location.reading.Reading;

import java.util.List;

public class StaleRule implements Rule {
    private static final Logger LOG = LoggerFactory.getLogger(StaleRule.class.getName());
    private final LocationHistory history;
    private final Rule fallback;

    public StaleRule(LocationHistory locationHistory, Rule fallbackRule) {
        this.history = locationHistory;
        this.fallback = fallbackRule;
    }

    @Override
    public final void onLocation(Reading reading) {
    }

    @Override
    public final boolean shouldFire(Reading reading, List<TriggerEvent> list) {
        // The limit is 1800000 ms, which is 30 minutes, and the check is inclusive. For example,
        // an elapsed time of 1900000 ms hands the decision to the fallback.
        if (this.history.elapsedSinceLast() <= 1800000) {
            return true;
        }
        Object[] logArgs = {Long.valueOf(this.history.elapsedSinceLast() / 1000), Long.valueOf(1800)};
        // The fallback is consulted only when the history is stale, and it must be non-null at
        // that point.
        return this.fallback.shouldFire(reading, list);
    }
}
