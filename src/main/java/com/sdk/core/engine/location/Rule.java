/*
 * A per-reading rule: onLocation reacts to a new reading, and shouldFire decides whether pending
 * trigger events go ahead.
 */
package com.sdk.core.engine.location;

import com.sdk.core.engine.location.reading.Reading;

import java.util.List;

public interface Rule {
    boolean shouldFire(Reading reading, List<TriggerEvent> list);

    void onLocation(Reading reading);
}
