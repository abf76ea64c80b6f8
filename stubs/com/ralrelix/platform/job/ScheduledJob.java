// Stand-in for the vendor's proximity SDK part ScheduledJob: a job that runs on the Transport, first after
// getInitialDelay(), then again at the time computeNextDelay() gives, never sooner than its minimum interval.
package com.ralrelix.platform.job;

import com.ralrelix.platform.system.Clock;
import com.ralrelix.platform.system.Transport;

public abstract class ScheduledJob implements Runnable {
    /** computeNextDelay() gives this when nothing is due. */
    protected static final long NEVER = 4611686018427387903L;

    private final Transport transport;
    private final Clock clock;
    public final String name;
    private final long minimumInterval;

    protected ScheduledJob(Transport transport, Clock clock, String name, long minimumInterval) {
        this.transport = transport;
        this.clock = clock;
        this.name = name;
        this.minimumInterval = minimumInterval;
    }

    protected abstract long getInitialDelay();

    /** The time of the next run, or NEVER. */
    protected abstract long computeNextDelay();

    /** The job's work. */
    public abstract void sendDueCommunications();

    protected final long currentTime() {
        return clock.now();
    }

    public final void start() {
        transport.schedule(this, getInitialDelay());
    }

    @Override
    public final void run() {
        sendDueCommunications();
        long next = computeNextDelay();
        if (next < NEVER) {
            transport.schedule(this, Math.max(minimumInterval, next - currentTime()));
        }
    }
}
