/*
 * Scroll listener attached by BannerCountCallback that keeps a reference to that callback;
 * onScrolled does nothing.
 */
package com.dranovio.attendee.fragments;

import android.support.v7.widget.RecyclerView;

final class CardScrollListener extends RecyclerView.OnScrollListener {
    final BannerCountCallback callback;

    CardScrollListener(BannerCountCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {

    }

}
