/*
 * Timer-thread tick that hands the banner refresh to the UI thread by posting the fragment's
 * runnable on its ad image view.
 */
package com.dranovio.attendee.fragments;

import java.util.TimerTask;

final class LoginBannerTimerTask extends TimerTask {
    final LoginSubFragment fragment;

    LoginBannerTimerTask(final LoginSubFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.adImageView.post(fragment.bannerRunnable);
    }
}
