/*
 * Runnable that asks SponsorManager for the next sponsor, stores it in the activity's
 * currentSponsor, and then has the activity show that sponsor.
 */
package com.dranovio.attendee;

final class EventInfoActivity$14
        implements Runnable {
    EventInfoActivity$14(EventInfoActivity activity) {
        val$activity = activity;
    }

    @Override
    public final void run() {
        EventInfoActivity activity = val$activity;
        SponsorManager.getInstance();
        activity.currentSponsor = SponsorManager.nextSponsor();
        val$activity.showSponsor();
    }

    final EventInfoActivity val$activity;
}
