/*
 * Bolts continuation that runs once the prior task completes with true: it reloads the attendee
 * list through invokeCursorLoader(-2, null) and closes the cursor it holds.
 */
package com.dranovio.attendee;

import android.database.Cursor;

final class CloseCursorCallback implements bolts.Continuation {
    final AttendeeListFragment fragment;
    final Cursor cursor;

    CloseCursorCallback(AttendeeListFragment fragment, Cursor cursor) {
        this.fragment = fragment;
        this.cursor = cursor;
    }

    @Override
    public final Object then(bolts.Task task) {
        Object returnValue = null;
        // Any other outcome leaves the loader untouched and the cursor open.
        if (task.isCompleted() && (Boolean) task.getResult()) {
            fragment.invokeCursorLoader(-2, null);
            if (cursor != null) {
                cursor.close();
            }
        }
        return returnValue;
    }

}
