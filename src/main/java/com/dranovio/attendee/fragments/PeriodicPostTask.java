/*
 * Runs on a Timer thread and posts the fragment's bannerRunnable to the ad view, so the runnable
 * runs on that view's UI thread.
 */
package com.dranovio.attendee.fragments;

import java.util.TimerTask;

final class PeriodicPostTask extends TimerTask {
    final SessionsFragment fragment;

    PeriodicPostTask(SessionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.adImageView.post(fragment.bannerRunnable);
    }
}
