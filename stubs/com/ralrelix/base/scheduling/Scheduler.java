// Stand-in for the vendor's proximity SDK part Scheduler: starts the jobs handed to it.
package com.ralrelix.base.scheduling;

import com.ralrelix.platform.job.ScheduledJob;

public class Scheduler {
    public void schedule(ScheduledJob[] jobs) {
        for (ScheduledJob job : jobs) {
            job.start();
        }
    }
}
