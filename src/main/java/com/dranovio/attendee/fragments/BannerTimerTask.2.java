package com.dranovio.attendee.fragments;

import java.util.TimerTask;

final class BannerTimerTask extends TimerTask {
    final LoginSubFragment fragment;

    BannerTimerTask(final LoginSubFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.adImageView.post(fragment.bannerRunnable);
    }
}
