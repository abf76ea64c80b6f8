/*
 * Hides a view once a fade animation ends: onAnimationEnd sets it to GONE, so it neither takes
 * space nor blocks touches afterwards. Start and repeat events do nothing.
 */
package com.dranovio.attendee.fragments;

import android.view.View;
import android.view.animation.Animation;

final class HideViewAnimationListener implements Animation.AnimationListener {
    final GamificationFragment fragment;
    final View view;

    HideViewAnimationListener(GamificationFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
    }
}
