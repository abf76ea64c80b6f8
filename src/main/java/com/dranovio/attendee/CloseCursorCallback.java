package com.dranovio.attendee;

import android.database.Cursor;

/**
 * Callback run with the finished task. Only when both task checks pass does it restart the
 * fragment's loader with id -2 and close the cursor.
 */
final class CloseCursorCallback implements a.h {
    final ConnectionListFragment fragment;
    final Cursor cursor;

    CloseCursorCallback(ConnectionListFragment fragment, Cursor cursor) {
        this.fragment = fragment;
        this.cursor = cursor;
    }

    @Override
    public final Object a(a.j task) {
        // Nothing is produced for a following task; the return is always null.
        Object returnValue = null;
        if (task.b() && (Boolean) task.e()) {
            fragment.invokeCursorLoader(-2, null);
            if (cursor != null) {
                cursor.close();
            }
        }
        return returnValue;
    }

}
