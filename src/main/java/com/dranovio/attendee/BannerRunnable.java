/*
 * Advances to the next sponsor, stores it on the activity and redraws the banner; BannerTimerTask
 * posts it to the banner view.
 */
package com.dranovio.attendee;

final class BannerRunnable implements Runnable {
    final PersonalAppointmentInfoActivity activity;

    BannerRunnable(PersonalAppointmentInfoActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run() {
        SponsorManager.getInstance();
        activity.sponsor = SponsorManager.nextSponsor();
        activity.updateAdBanner();
    }
}
