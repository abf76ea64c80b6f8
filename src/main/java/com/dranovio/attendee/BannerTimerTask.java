/*
 * Timer callback that hands the banner update to the banner view with post, because timer tasks
 * run on the Timer's own thread.
 */
package com.dranovio.attendee;

import java.util.TimerTask;

final class BannerTimerTask extends TimerTask {
    final PersonalAppointmentInfoActivity activity;
    BannerTimerTask(PersonalAppointmentInfoActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.adImageView.post(activity.bannerRunnable);
    }
}
