/*
 * Runnable that advances the fragment's banner to the next sponsor from SponsorManager and redraws
 * it through updateBanner.
 */
package com.dranovio.attendee.fragments;

import com.dranovio.attendee.SponsorManager;

final class MyScheduleFragment$25 implements Runnable {
    final MyScheduleFragment fragment;
    MyScheduleFragment$25(MyScheduleFragment myScheduleFragment) {
        this.fragment = myScheduleFragment;
    }

    @Override
    public final void run() {
        MyScheduleFragment myScheduleFragment = this.fragment;
        SponsorManager.getInstance();
        // The banner is assigned before updateBanner, so the redraw shows the new sponsor.
        myScheduleFragment.banner = SponsorManager.nextSponsor();
        this.fragment.updateBanner();
    }
}
