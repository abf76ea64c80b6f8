/*
 * Runnable that moves the dashboard fragment to the next sponsor banner and redraws it, posted to
 * the banner view by BannerTimerTask on each timer tick.
 */
package com.dranovio.attendee.fragments;

import com.dranovio.attendee.SponsorManager;

final class BannerRefresher implements Runnable {
    final DashboardAdditionalFragment fragment;

    BannerRefresher(DashboardAdditionalFragment dashboardAdditionalFragment) {
        fragment = dashboardAdditionalFragment;
    }

    @Override
    public final void run() {
        SponsorManager.getInstance();
        fragment.banner = SponsorManager.nextSponsor();
        fragment.updateBanner();
    }
}
