package com.dranovio.attendee.fragments;

import android.database.Cursor;

/**
 * Closes the banner cursor after BannerLoader's task. A null cursor is skipped.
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
        if (task.isCompleted()) {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
