/*
 * Runnable that takes the next sponsor from the SponsorManager singleton, stores it in the
 * fragment's banner field and then redraws the ad banner from it.
 */
package com.dranovio.attendee.fragments;

import com.dranovio.attendee.SponsorManager;

final class SpeakerListFragment$4 implements Runnable {
    final /* synthetic */ SpeakerListFragment this$0;

    SpeakerListFragment$4(SpeakerListFragment this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.banner = SponsorManager.getInstance().nextSponsor();
        this.this$0.updateAdBanner();
    }
}
