/*
 * Timer task that posts the fragment's bannerRunnable onto the ad image view, so the banner change
 * runs on the view's UI thread.
 */
package com.dranovio.attendee.fragments;

import java.util.TimerTask;

final class SpeakerListFragment$5 extends TimerTask {
    final /* synthetic */ SpeakerListFragment this$0;

    SpeakerListFragment$5(SpeakerListFragment this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.adImage.post(this.this$0.bannerRunnable);
    }
}
