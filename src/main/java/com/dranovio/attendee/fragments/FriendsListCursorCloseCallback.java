package com.dranovio.attendee.fragments;

import android.database.Cursor;

/**
 * Runs after BannerLoader's task. The banner cursor belongs to its CursorLoader and is left open.
 */
final class FriendsListCursorCloseCallback implements bolts.Continuation {
    final FriendsListFragment fragment;
    final Cursor cursor;

    FriendsListCursorCloseCallback(FriendsListFragment fragment, Cursor cursor) {
        this.fragment = fragment;
        this.cursor = cursor;
    }

    @Override
    public Object then(bolts.Task task) {
        return null;
    }
}
