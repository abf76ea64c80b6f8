/*
 * Runnable that takes the next sponsor from SponsorManager, stores it in the activity's sponsor
 * field and shows it.
 */
package com.dranovio.attendee;

class SpeakerInfoActivity_11 implements Runnable {
    private final SpeakerInfoActivity activity;

    SpeakerInfoActivity_11(SpeakerInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        SponsorManager.getInstance();
        this.activity.sponsor = SponsorManager.nextSponsor();
        this.activity.showSponsor();
    }
}
