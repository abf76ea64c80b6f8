/*
 * Advances the sponsor banner: it takes the next sponsor from SponsorManager's shared instance,
 * stores it on the fragment and redraws the banner with updateAdBanner.
 */
package com.dranovio.attendee.fragments;

import com.dranovio.attendee.SponsorManager;

final class ReloadRunnable implements Runnable {
    final SessionsFragment fragment;

    ReloadRunnable(SessionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.adBanner = SponsorManager.getInstance().nextSponsor();
        fragment.updateAdBanner();
    }
}
