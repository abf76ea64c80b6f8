/*
 * Timer task that posts the fragment's bannerRunnable to adImage, so the banner change runs on
 * that view's UI thread rather than the timer thread.
 */
package com.dranovio.attendee.fragments;

import java.util.TimerTask;

final class MyScheduleFragment$26 extends TimerTask {
    final MyScheduleFragment fragment;

    MyScheduleFragment$26(MyScheduleFragment myScheduleFragment) {
        this.fragment = myScheduleFragment;
    }

    @Override
    public final void run() {
        this.fragment.adImage.post(this.fragment.bannerRunnable);
    }
}
