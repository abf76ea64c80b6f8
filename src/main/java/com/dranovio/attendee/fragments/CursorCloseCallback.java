package com.dranovio.attendee.fragments;

import android.database.Cursor;

final class CursorCloseCallback implements bolts.Continuation {
    final Cursor cursor;
    final SessionsFragment fragment;

    CursorCloseCallback(SessionsFragment fragment, Cursor cursor) {
        this.fragment = fragment;
        this.cursor = cursor;
    }

    @Override
    public final Object then(bolts.Task task) {
        // The loader is restarted and the cursor closed only when task.isCompleted() holds and its result is
        // Boolean true.
        if (task.isCompleted() && ((Boolean) task.getResult()).booleanValue()) {
            this.fragment.startLoader(-4);
            if (this.cursor != null) {
                this.cursor.close();
            }
        }
        return null;
    }
}
