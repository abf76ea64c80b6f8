/*
 * Timer-driven refresher that picks the next sponsor from SponsorManager, stores it in the
 * fragment's adBanner and redraws the banner.
 */
package com.dranovio.attendee.fragments;

import com.dranovio.attendee.SponsorManager;

final class BannerRefreshRunnable implements Runnable {
    final LoginSubFragment fragment;

    BannerRefreshRunnable(final LoginSubFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.adBanner = SponsorManager.getInstance().nextSponsor();
        fragment.updateAdBanner();
    }
}
