/*
 * Timer task that runs on the Timer's thread and passes the fragment's banner refresher to the
 * image view, which runs it on the UI thread.
 */
package com.dranovio.attendee.fragments;

import java.util.TimerTask;

final class BannerTimerTask extends TimerTask {
    final DashboardAdditionalFragment fragment;

    BannerTimerTask(DashboardAdditionalFragment dashboardAdditionalFragment) {
        fragment = dashboardAdditionalFragment;
    }

    @Override
    public final void run() {
        fragment.adImageView.post(fragment.bannerRefresher);
    }
}
