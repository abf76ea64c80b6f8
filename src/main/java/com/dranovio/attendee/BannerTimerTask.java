package com.dranovio.attendee;

import java.util.TimerTask;

/**
 * Runs on the Timer thread and hands the banner update over to the UI thread through the view.
 */
final class BannerTimerTask extends TimerTask {
    final PersonalAppointmentInfoActivity activity;
    BannerTimerTask(PersonalAppointmentInfoActivity a)
    {
        activity = a;
    }

    @Override
    public void run() {
        activity.adImageView.post(activity.bannerRunnable);
    }
}
