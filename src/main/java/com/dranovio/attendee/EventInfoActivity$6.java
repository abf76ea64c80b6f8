/*
 * Continuation that, when the preceding task has finished with Boolean true, sets the activity's
 * result code to -4 and closes the captured cursor.
 */
package com.dranovio.attendee;

import android.database.Cursor;

final class EventInfoActivity$6
        implements bolts.Continuation {
    EventInfoActivity$6(EventInfoActivity activity, Cursor cursor) {
        this$0 = activity;
        val$cursor = cursor;
    }

    @Override
    public final Object then(bolts.Task task) {
        // A false result leaves both the result code and the cursor unchanged.
        if (task.isCompleted() && ((Boolean) task.getResult()).booleanValue()) {
            this$0.setResultCode(-4);
            if (val$cursor != null) {
                val$cursor.close();
            }
        }
        return null;
    }

    final Cursor val$cursor;

    final EventInfoActivity this$0;
}
