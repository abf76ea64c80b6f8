package com.ralrelix.sdk.cache;

import com.ralrelix.platform.system.Clock;

import java.util.ArrayList;
import java.util.List;

/**
 * Buffers up to 1000 items between drain and acknowledge, dropping the oldest when full.
 */
public final class RollingWindow<T> {
    private final Clock clock;
    private int capacity;
    private List<T> recent;
    private List<T> pending;
    public long batchStart;     // time the current batch in this.recent was started; 4611686018427387903L while there is none
    public long oldestStart;    // earliest batch start among the pending items; 4611686018427387903L while there is none

    public final int size() {
        return this.recent.size() + this.pending.size();
    }

    public RollingWindow(Clock clock) {
        this(clock, (byte) 0);
    }

    private RollingWindow(Clock clock, byte nothing) {
        this.batchStart = 4611686018427387903L;
        this.oldestStart = 4611686018427387903L;
        this.clock = clock;
        this.capacity = 1000;
        this.recent = new ArrayList(1000);
        this.pending = new ArrayList(1000);
    }

    public final synchronized void add(T item) {
        this.recent.add(item);

        // the first item since the last drain starts a new batch
        if (this.recent.size() == 1) {
            this.batchStart = this.clock.now();
        }
        
        // Older, already drained items are dropped before any undrained ones.
        while (pending.size() > 0 && size() > capacity) {
            this.pending.remove(0);
        }

        // Only reached when recent alone exceeds capacity. Its oldest items go first.
        while (recent.size() > capacity) {
            this.recent.remove(0);
        }
    }

    /**
     * Pending items are returned again on every drain until acknowledge is called.
     */
    public final synchronized List<T> drain() {

        // move recent items to pending
        if (this.recent.size() > 0) {

            for (T item : this.recent) {
                this.pending.add(item);
            }

            this.recent.clear();

            // keep the earliest batch start among the pending items
            this.oldestStart = Math.min(this.oldestStart, this.batchStart);

            // the next added item starts a new batch
            this.batchStart = 4611686018427387903L;
        }

        // Returns a copy, so the caller's list is not affected by later adds or trims.
        return new ArrayList(this.pending);
    }

    // drops the drained items once they have been handled
    public final synchronized void acknowledge() {
        // Items added after the drain stay for the next drain, unless they equal a drained item.
        this.recent.removeAll(this.pending);
        this.pending.clear();
        this.oldestStart = 4611686018427387903L;
    }

    public final synchronized void reset() {
        this.pending.clear();
        this.recent.clear();
        this.batchStart = 4611686018427387903L;
        this.oldestStart = 4611686018427387903L;
    }

}
