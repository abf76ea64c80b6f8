package com.dranovio.attendee.fragments;

import android.database.Cursor;

/**
 * Closes the banner cursor after BannerLoader's task. A null cursor is skipped.
 */
final class CursorCloseCallback implements a.h {
    final FriendsListFragment fragment;
    final Cursor cursor;

    CursorCloseCallback(FriendsListFragment fragment, Cursor cursor) {
        this.fragment = fragment;
        this.cursor = cursor;
    }

    @Override
    public Object a(a.j task) {
        if (task.b()) {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
