// Stand-in for the vendor's proximity SDK part Transport: carries the SDK's jobs to its one background thread.
package com.ralrelix.platform.system;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class Transport {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ProximityTransport");
            thread.setDaemon(true);
            return thread;
        }
    });

    public void schedule(Runnable task, long delayMillis) {
        executor.schedule(task, Math.max(0L, delayMillis), TimeUnit.MILLISECONDS);
    }
}
