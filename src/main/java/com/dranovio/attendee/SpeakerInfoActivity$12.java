/*
 * Timer task that posts the activity's sponsorRunnable to its handler, so the work runs on the
 * handler's thread and not the timer's.
 */
package com.dranovio.attendee;

import java.util.TimerTask;

class SpeakerInfoActivity_12 extends TimerTask {
    private final SpeakerInfoActivity activity;

    SpeakerInfoActivity_12(SpeakerInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.handler.post(this.activity.sponsorRunnable);
    }
}
