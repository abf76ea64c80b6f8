/*
 * Continuation run after a background task that returns a Boolean. On success it resets the
 * activity's selected section to -1 and closes the given cursor.
 */
package com.dranovio.attendee;

import android.database.Cursor;

final class ExhibitorInfoActivity$44 implements bolts.Continuation {
    final ExhibitorInfoActivity activity;
    final Cursor cursor;

    ExhibitorInfoActivity$44(ExhibitorInfoActivity exhibitorinfoactivity, Cursor cursor1)
    {
        activity = exhibitorinfoactivity;
        cursor = cursor1;
    }

    public final Object then(bolts.Task task)
    {
        if(task.isCompleted() && ((Boolean)task.getResult()).booleanValue())
        {
            activity.setSelectedSection(-1);
            // The cursor is closed only on success. If the task is not completed or returns false,
            // it stays open.
            if(cursor != null)
                cursor.close();
        }
        return null;
    }
}
