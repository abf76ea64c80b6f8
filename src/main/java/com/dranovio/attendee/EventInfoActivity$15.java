/*
 * Timer task that posts the activity's sponsorRunnable to sponsorHandler, so the sponsor change
 * runs on that handler's thread rather than on the timer's thread.
 */
package com.dranovio.attendee;

import java.util.TimerTask;

final class EventInfoActivity$15
        extends TimerTask {
    EventInfoActivity$15(EventInfoActivity activity) {
        val$activity = activity;
    }

    @Override
    public final void run() {
        val$activity.sponsorHandler.post(val$activity.sponsorRunnable);
    }

    final EventInfoActivity val$activity;
}
