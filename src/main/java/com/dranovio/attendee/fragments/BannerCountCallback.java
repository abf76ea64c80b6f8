/*
 * Continuation for the session query that onActivityCreated starts. Unless the task was cancelled,
 * it records whether any session rows exist, installs a fresh CardAdapter on the recycler view,
 * requests the user-config and banner loaders and attaches a CardScrollListener.
 */
package com.dranovio.attendee.fragments;

import android.database.Cursor;
import android.util.Log;
import android.view.View;

final class BannerCountCallback implements bolts.Continuation {
    final FriendsListFragment fragment;

    BannerCountCallback(FriendsListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Object then(bolts.Task task) {
        if (!task.isCancelled()) {
            if (task.isFaulted()) {
                Log.w("BannerCountCallback", "Session query failed", task.getError());
                // A failed query counts as no sessions, so session scores stay out of the attendee
                // ordering and no session bar is drawn on the cards.
                fragment.sessionListEnabled = false;
            } else {
                Cursor sessionCursor = (Cursor) task.getResult();
                fragment.sessionListEnabled = sessionCursor.getCount() > 0;
            }
            fragment.progressBar.setVisibility(View.VISIBLE);
            fragment.friendsRecyclerView.enableIndex(true);
            fragment.friendsRecyclerView.enableIndex(true);
            fragment.friendsRecyclerView.setHasFixedSize(true);
            fragment.adapter = fragment.new CardAdapter();
            fragment.friendsRecyclerView.setAdapter(fragment.adapter);
            fragment.initLoader(FriendsListFragment.USER_CONFIG_LOADER_ID);
            fragment.initLoader(FriendsListFragment.BANNER_LOADER_ID);
            fragment.friendsRecyclerView.addOnScrollListener(new CardScrollListener(this));
        }
        return null;
    }
}
