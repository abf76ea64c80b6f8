package com.dranovio.attendee.fragments;

import android.database.Cursor;

final class CursorCloseCallback implements a.h {
    final Cursor cursor;
    final SessionsFragment fragment;

    CursorCloseCallback(SessionsFragment fragment, Cursor cursor) {
        this.fragment = fragment;
        this.cursor = cursor;
    }

    @Override
    public final Object a(a.j task) {
        // The loader is restarted and the cursor closed only when task.b() holds and its result is
        // Boolean true.
        if (task.b() && ((Boolean) task.e()).booleanValue()) {
            this.fragment.startLoader(-4);
            if (this.cursor != null) {
                this.cursor.close();
            }
        }
        return null;
    }
}
